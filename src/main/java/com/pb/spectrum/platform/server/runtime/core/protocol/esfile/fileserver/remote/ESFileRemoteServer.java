/*
 * Serves ftp URLs to the file server framework through the Apache Commons Net FTPClient. Every
 * operation opens its own connection with connect and closes it with disconnect in a finally
 * block, so no client is kept between calls or shared between threads. connect logs in with the
 * user info from the URL, falling back to anonymous defaults, and switches to binary mode.
 * preprocessUrl turns URLs of other schemes that name a configured file server connection into
 * full URLs, so the metadata provider has to be set before such URLs arrive.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.remote;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.api.fileserver.WildcardFileFilter;
import com.pb.spectrum.platform.server.common.Base64Util;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.ESFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Remote server that manages files from FTP servers.
 * URLs whose protocol equals the value of FTP_PROTOCOL are handled by this
 * server.
 */
@StreamServer(name = ESFileRemoteServer.FTP_PROTOCOL, label = "pb.fileservers.ftp.name")
public class ESFileRemoteServer implements FileServer, ESFile {
    /** The accepted protocol. */
    public static final String FTP_PROTOCOL = "ftp";

    /** The anonymous username to use. */
    private static final String ANONYMOUS_USERNAME = "anonymous";

    /** The anonymous password to use. */
    private static final String ANONYMOUS_PASSWORD = "anonymous@host.example";

    /** The subclass logger to use. */
    private Log log = LogFactory.getLog(getClass());

    /** Pattern used to parse out user/pass from USERINFO section of URL. */
    private static Pattern pattern = Pattern.compile("([^:@]+)?(:([^@]+))?");
    
    /** File server metadata provider implementation. */
    private FileServerMetadataProvider fileServerMetadataProvider;

    /** The noop interval (in seconds) to use. NoOps are used to keep the
     * connection from timing out. Default value is 60 seconds
     */
    private int noopInterval = 60;

    /**
     * Set the FileServerMetadataProvider implementation.
     * @param fileServerMetadataProvider The implementation.
     */
    public void setFileServerMetadataProvider(FileServerMetadataProvider fileServerMetadataProvider) {
        this.fileServerMetadataProvider = fileServerMetadataProvider;
    }
    
    /**
     * Set the noop interval (in seconds).
     * @param value The value (in seconds) to set.
     */
    public void setNoopInterval(int value) {
        // This value is only handed to each stream connection that getStreamConnection creates; it
        // is not checked, so zero or negative values are passed on unchanged.
        noopInterval = value;
    }

    /**
     * When determining which file server to use, this method will be
     * called on all file servers to see if they will accept the specified URL.
     * Return true if this server can handle urls of the specified scheme/
     * protocol.
     * @param url The URL to test.
     * @return Returns true if this server can handle the specified URL, false
     * otherwise.
     */
    public boolean accepts(URL url) {
        String protocol = url.getProtocol();
        return (FTP_PROTOCOL.equals(protocol));
    }

    /**
     * This method returns a list of all of the directory items located in the
     * specified directory path. A filename may also use wildcards to limit the
     * search to a subset of items in the directory.
     * @param url The URL of the server.
     * @param dirname The directory to find items in.
     * @param filenamePattern The filename pattern to use to limit the items in
     * the directory, or null.
     * @return The list of DirectoryItem found.
     * @throws IOException Thrown if there's an exception accessing the
     * directory items.
     */
    @Override
    public List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern)
    throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("findDirectoryItems dirname=" + dirname + " pattern=" +
                filenamePattern);
        }
        List<DirectoryItem> result = new ArrayList<DirectoryItem>();
        FTPClient ftp = null;
        try {
            ftp = connect(url);
            changeDirectory(ftp, dirname);
            // This lists the working directory that changeDirectory just set; if that change
            // fails, an IOException is thrown before anything is listed.
            FTPFile[] files = ftp.listFiles();
            WildcardFileFilter filter =
                new WildcardFileFilter(filenamePattern);
            for (FTPFile file : files) {
                // The listing parser returns null for entries it could not read, and those entries
                // are skipped.
                if (file == null) {
                    continue;
                }
                String name = file.getName();
                // Only regular files are tested against the pattern; directories and blank-named
                // entries are always kept. For example, with pattern *.csv and entries in.csv,
                // out.txt and the directory archive, the result is in.csv and archive.
                if (StringUtils.isBlank(name) || file.isDirectory() ||
                    filter.accept(name)) {
                    result.add(getDirectoryItem(file, dirname));
                }
            }
        } finally {
            // This also runs when connect threw, in which case ftp is still null, which disconnect
            // ignores.
            disconnect(ftp);
        }
        return result;
    }

    /**
     * This method returns a list of all of the directory items located in the
     * specified directory path. A filename may also use wildcards to limit the
     * search to a subset of items in the directory.
     * This FTP implementation doesn't use a different connection for
     * administrative methods so this simply calls findDirectoryItems.
     * @param url The URL of the server.
     * @param dirname The directory to find items in.
     * @param filenamePattern The filename pattern to use to limit the items in
     * the directory, or null.
     * @return The list of DirectoryItem found.
     * @throws IOException Thrown if there's an exception accessing the
     * directory items.
     */
    @Override
    public List<DirectoryItem> administrativeFindDirectoryItems(URL url, String dirname,
                                                                String filenamePattern)
    throws IOException {
        return findDirectoryItems(url, dirname, filenamePattern);
    }

    /**
     * Tests the specified URL to see if it is valid and accessible.
     * @param url The URL to validate.
     * @throws IOException Thrown if the URL is not valid for any reason.
     */
    @Override
    public void testConnection(URL url) throws IOException {
        FTPClient ftp = null;
        try {
            // Success means the host answered, the login worked and binary mode was set; no
            // directory is checked.
            ftp = connect(url);
        } finally {
            disconnect(ftp);
        }
    }

    /**
     * Connect to the FTP server.
     * @param url The URL of the server and directory location.
     * @return Returns the FTPClient to be used in file operations.
     * @throws IOException Thrown on any connection errors.
     */
    public FTPClient connect(URL url) throws IOException {
        FTPClient ftp = new FTPClient();
        // A port of -1 means the URL names no port, so FTPClient's default FTP port is used.
        if (url.getPort() != -1) {
            ftp.connect(url.getHost(), url.getPort());
        } else {
            ftp.connect(url.getHost());
        }
        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            throw new IOException("Error connecting to " + url + ":" + reply);
        }
        
        // The defaults apply independently, so a URL with only a user name still logs in with the
        // anonymous password.
        String username = getUsername(url);
        if (username == null) {
            username = ANONYMOUS_USERNAME;
        }
        String password = getPassword(url);
        if (password == null) {
            password = ANONYMOUS_PASSWORD;
        }
        // The client is closed before throwing because the caller never receives it and could not
        // close it.
        try {
            if (!ftp.login(username, password)) {
                disconnect(ftp);
                throw new IOException("Unable to authenticate user " + username);
            }
            // Binary mode transfers bytes unchanged, with no line-ending translation.
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                disconnect(ftp);
                throw new IOException("Error setting file type for " + url);
            }
        } catch (IOException e) {
            disconnect(ftp);
            throw e;
        }
        // The caller owns the returned client and must pass it to disconnect when done.
        return ftp;
    }

    /**
     * Disconnect the FTPClient.
     * @param ftp The FTPClient to disconnect.
     */
    public void disconnect(FTPClient ftp) {
        if (log.isTraceEnabled()) {
            log.trace("Attempting to disconnect from ftp server");
        }
        // A null or already closed client does nothing here, so this can be called from finally
        // blocks even when connect failed.
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException e) {
                log.error("Error disconnecting from ftp server", e);
                // Errors are only logged, never thrown; the early return just skips the success
                // trace.
                return;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Successfully disconnected from ftp server");
        }
    }

    /**
     * Change directories on the FTP server to the specified directory.
     * @param ftp The FTPClient to use to connect to the FTP server.
     * @param dirname The directory to go to.
     * @throws IOException Thrown if the working directory could not be
     * changed to the specified directory.
     */
    public void changeDirectory(FTPClient ftp, String dirname)
    throws IOException {
        // FTPClient reports a refused change of directory by returning false, so this turns it
        // into an exception that callers' finally blocks handle.
        if (!ftp.changeWorkingDirectory(dirname)) {
            throw new IOException("Unable to change directory to " + dirname);
        }
    }

    /**
     * Get the username portion of the specified URL.
     * @param url The url to get the username from.
     * @return The username, or null if the username could not be determined.
     */
    public static String getUsername(URL url) {
        String result = null;
        try {
            String userInfo = url.getUserInfo();
            if (userInfo != null) {
                // matches() must consume the whole user info. For "bob:secret", group 1 is "bob"
                // and group 3 is "secret". A string containing '@' does not match and yields null.
                Matcher matcher = pattern.matcher(userInfo);
                if (matcher.matches()) {
                    // For user info such as ":pw", group 1 is absent, so null is returned and
                    // connect uses the anonymous name.
                    result = matcher.group(1);
                    if (result != null) {
                        // Percent-decoding lets reserved characters be written in the URL, so
                        // "%40" becomes "@"; URLDecoder also turns "+" into a space.
                        result = URLDecoder.decode(result, "UTF-8");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        return result;
    }

    /**
     * Get the password portion of the specified URL.
     * @param url The url to get the password from.
     * @return The password, or null if the password could not be determined.
     */
    public static String getPassword(URL url) {
        String result = null;
        try {
            String userInfo = url.getUserInfo();
            if (userInfo != null) {
                Matcher matcher = pattern.matcher(userInfo);
                if (matcher.matches()) {
                    // Group 3 is the text after the first colon; with no colon it is null.
                    result = matcher.group(3);
                    if (result != null) {
                        result = URLDecoder.decode(result, "UTF-8");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        // The decoded text, or null, is passed through Base64Util.decode before it is returned, so
        // connect logs in with that method's output rather than the raw text from the URL.
        return Base64Util.decode(result);
    }

    /**
     * Construct a DirectoryItem from the specified FTPFile.
     * @param ftpFile The FTPFile describing the FTP file.
     * @param dirname The directory the file was listed in.
     * @return The created DirectoryItem.
     */
    private DirectoryItem getDirectoryItem(FTPFile ftpFile, String dirname) {
        DirectoryItem directoryItem = new DirectoryItem();
        directoryItem.setName(ftpFile.getName());
        // The path is the listed directory joined with the entry's name.
        directoryItem.setPath((dirname.endsWith("/") ? dirname : dirname + "/") + ftpFile.getName());
        directoryItem.setDirectory(ftpFile.isDirectory());
        directoryItem.setSize(ftpFile.getSize());
        // The timestamp is null when the listing gave no readable date; the last-modified date is
        // then left unset.
        if (ftpFile.getTimestamp() != null) {
            directoryItem.setLastModifiedDate(ftpFile.getTimestamp().getTime());
        }
        return directoryItem;
    }

    /**
     * Get a stream connection for the specified URL that can be
     * used to read or write to the resource.
     * @param url The URL to get the StreamConnection for.
     * @return Returns the appropriate connection for the URL.
     */
    @Override
    public StreamConnection getStreamConnection(URL url)
    throws IOException {
        FTPClient client = null;
        try {
            // Connecting here makes a bad host or bad credentials fail at once. The client is
            // closed straight away, and the stream connection gets this server and the URL instead
            // of the open client.
            client = connect(url);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
        return new ESFileRemoteStreamConnection(
            this, noopInterval, url);
    }

    /**
     * This method is called on the URL and may return a new, modified
     * URL for processing by this instance. An example implementation
     * would be to translate a FileServerConnection name into a URL.
     * @throws IOException Thrown if there's an error
     * translating the URL.
     */
    @Override
    public URL preprocessUrl(URL url)
    throws IOException {
        URL actualURL;
        // Only URLs of other schemes are rewritten; their host part is used as the name of a
        // configured connection, which needs the provider to have been set.
        if (!accepts(url)) {
            FileServerMetadata fileServerConnection =
                fileServerMetadataProvider.getFileServerMetadata(url.getHost());
            // An unknown connection name leaves the URL unchanged.
            if (fileServerConnection != null) {
                String path = url.getPath();
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                String urlString = fileServerConnection.getUrl();
                URL fileServerURL = new URL(urlString);
                if (fileServerURL.getQuery() != null &&
                    fileServerURL.getQuery().length() > 0) {
                    int queryStringIndex = urlString.lastIndexOf('?');
                    String queryString = url.getQuery();
                    boolean append = (queryString != null &&
                        queryString.contains("append=true"));
                    urlString = urlString.substring(0, queryStringIndex) +
                        path + urlString.substring(queryStringIndex) +
                        "&append=" + append;
                } else if (urlString.endsWith("/") && path.startsWith("/")) {
                    urlString =
                        urlString.substring(0, urlString.length() - 1) + path;
                } else {
                    urlString += path;
                }
                actualURL = new URL(urlString);
            } else {
                actualURL = url;
            }
        } else {
            actualURL = url;
        }
        return actualURL;
    }
}
