/*
 * Deletes microflow files addressed by URL, either over HTTP or on the local disk, and supplies
 * the credentials for HTTP calls. deleteFile chooses the path by protocol. The HTTP path sends a
 * DELETE carrying a bearer system token, waits at most one second on the socket, accepts only 204,
 * and logs rather than throws on a timeout. addAuthentication is also used by
 * InputStreamDataMapInputFactory for its GET requests. The httpClient and securityHelper setters
 * must be called before any HTTP delete.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.cdq.util.security.ColumnEncryptor;
import com.g1.dcg.server.security.SecurityHelper;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;

public class FileHelper {

    private static final Log log = LogFactory.getLog(FileHelper.class);

    private HttpClient httpClient;

    private SecurityHelper securityHelper;

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setSecurityHelper(SecurityHelper securityHelper) {
        this.securityHelper = securityHelper;
    }

    public void deleteFile(URL url) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Deleting file: " + url);
        }

        String protocol = url.getProtocol();
        // Only http and file are handled; https or any other scheme throws
        // IllegalArgumentException.
        switch (protocol) {
            case "http":
                deleteHttpFile(url);
                break;
            case "file":
                deleteLocalFile(url);
                break;
            default:
                throw new IllegalArgumentException("Unsupported protocol for deleting files: " + url);
        }
    }


    public void addAuthentication(HttpMethod method) {
        method.addRequestHeader("Authorization", "Bearer " + securityHelper.getSystemToken());
    }


    /**
     * Takes the principal of the current thread's Authentication, which must be a UserDetails or
     * the cast fails. Its stored password is decrypted with ColumnEncryptor to build
     * username/password credentials.
     */
    public Credentials getLoggedInUserCredentials() {
        Authentication auth = SecurityHelper.getAuthentication();
        if (auth == null) {
            throw new RuntimeException("No Authentication object on thread");
        }
        UserDetails userDetails = (UserDetails) auth.getPrincipal();

        String password = userDetails.getPassword();
        String pw = ColumnEncryptor.getInstance().decrypt(password);
        Credentials credentials = new UsernamePasswordCredentials(userDetails.getUsername(), pw);
        return credentials;
    }


    private void deleteHttpFile(URL url) throws IOException {
        DeleteMethod deleteMethod = null;

        try {
            deleteMethod = new DeleteMethod(url.toURI().toString());
            deleteMethod.getParams().setSoTimeout(1000); // The delete is best effort so force a fast timeout regardless of server config
            addAuthentication(deleteMethod);

            int status = httpClient.executeMethod(deleteMethod);
            // Any status other than 204 No Content is treated as failure, including 200 OK.
            if (status != HttpStatus.SC_NO_CONTENT) {
                throw new IOException("HttpClient returned error : " + status);
            }

        } catch (SocketTimeoutException e) {
            // Timeouts are only logged because deletion is best effort; other IOExceptions still
            // reach the caller.
            log.debug("Timeout while deleting file: " + url, e);
        } catch (URISyntaxException e) {
            // Wraps URL-to-URI conversion failures so callers only deal with IOException.
            throw new IOException(e);
        } finally {
            if (deleteMethod != null) {
                // Runs on every path so the connection goes back to the HttpClient even after an
                // exception.
                deleteMethod.releaseConnection();
            }
        }
    }


    private static void deleteLocalFile(URL url) {
        File file = new File(url.getFile());
        // A file that is already missing is not an error. A failed delete is only logged as a
        // warning, never thrown.
        if (file.exists() && !file.delete()) {
            // Avoid race condition if file is deleted by another process between exists() and delete()
            if (file.exists())
                log.warn("Unable to delete local microflow file: " + file);
        }
    }

}
