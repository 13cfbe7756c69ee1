/*
 * HTTP connection of the shell to one server: http(s)://host:port plus the relative URL a command
 * passes, Basic authentication, UTF-8 bodies. A non-2xx answer throws CliRESTException with its
 * status and body; a failure to connect throws CliException.
 */
package com.pb.spectrum.api.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class RESTConnection {
    private final String baseURL;
    private final String authorization;

    public RESTConnection(String hostname, int port, boolean secured, String username, String password) {
        this.baseURL = (secured ? "https://" : "http://") + hostname + ":" + port;
        // A null username leaves the header value null, and then no Authorization header is sent.
        // A null password is encoded as empty, so "admin" with null becomes Base64 of "admin:".
        this.authorization = username == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    public String get(String relativeURL, MediaType accept) throws CliException {
        return execute("GET", relativeURL, null, null, accept);
    }

    public String post(String relativeURL, String content, MediaType contentType, MediaType accept) throws CliException {
        return execute("POST", relativeURL, content, contentType, accept);
    }

    public String put(String relativeURL, String content, MediaType contentType, MediaType accept) throws CliException {
        return execute("PUT", relativeURL, content, contentType, accept);
    }

    public String delete(String relativeURL) throws CliException {
        return execute("DELETE", relativeURL, null, null, null);
    }

    private String execute(String method, String relativeURL, String content, MediaType contentType, MediaType accept) throws CliException {
        // All four verbs come through here. GET and DELETE pass null content, so they send no body
        // and no Content-Type.
        String url = baseURL + relativeURL;
        int code;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (accept != null) {
                connection.setRequestProperty("Accept", toHeader(accept));
            }
            if (content != null) {
                connection.setDoOutput(true);
                // When content is given, contentType must be given too, because it is read here.
                // UTF-8 is added as the charset unless the caller set one, so the header matches
                // the UTF-8 bytes written below.
                connection.setRequestProperty("Content-Type", toHeader(contentType.getParameters().containsKey(MediaType.CHARSET_PARAMETER)
                        ? contentType : contentType.withCharset("UTF-8")));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status line.
            code = connection.getResponseCode();
            // For 4xx and 5xx, HttpURLConnection's getInputStream throws, so the body comes from
            // the error stream. That stream can be null, which gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : read(in);
        } catch (IOException e) {
            // Any I/O failure while connecting, writing or reading becomes a CliException that
            // names the full URL.
            throw new CliException("Unable to connect to " + url + ": " + e, e);
        }
        // A status outside 200-299 is thrown with its body, 3xx included, even though that body
        // was read from the normal input stream.
        if (code < 200 || code > 299) {
            throw new CliRESTException(code, body);
        }
        return body;
    }

    // MediaType.toString needs a JAX-RS implementation, so the header is written here
    private static String toHeader(MediaType type) {
        // The header is written as type/subtype;key=value, so application/json with charset UTF-8
        // becomes "application/json;charset=UTF-8". Parameter values are not quoted.
        StringBuilder sb = new StringBuilder(type.getType()).append('/').append(type.getSubtype());
        for (Map.Entry<String, String> p : type.getParameters().entrySet()) {
            sb.append(';').append(p.getKey()).append('=').append(p.getValue());
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reading stops when read returns -1 at end of stream. The stream is closed by the
            // try-with-resources.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The response is always decoded as UTF-8, whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
