/*
 * Opens HttpURLConnections to a remote server's stream resource, using GET to read and POST to
 * write. Each connection carries the Authorization value last passed to setAuthString. Reads
 * return the raw connection. Writes return a PostConnection wrapper whose output stream, when
 * closed, finishes the request and checks the status. Callers must therefore set the auth string
 * before opening streams, and must close the write stream to learn whether the server accepted the
 * data.
 */
package com.pb.spectrum.platform.server.common.streaming;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Streams of another server over HTTP(S), at its stream resource
 * {@code /managers/PlatformConfiguration/streams/{id}}: GET reads a stream, POST writes one in
 * chunks. Closing a written stream waits for the server's answer and fails if it refused it.
 */
public class HttpStreamingService implements StreamingService {

    private static final String STREAMS_PATH = "/managers/PlatformConfiguration/streams/";
    private static final int CHUNK_SIZE = 8192;

    private final String baseUrl;
    private String authString;

    public HttpStreamingService(String host, int port, boolean secure) {
        this.baseUrl = (secure ? "https" : "http") + "://" + host + ":" + port + STREAMS_PATH;
    }

    @Override
    public void setAuthString(String authString) {
        // Affects only connections opened after this call.
        this.authString = authString;
    }

    @Override
    public URLConnection getStream(String path) throws IOException {
        // Returned unopened; the request is sent when the caller first reads from it or connects.
        return open(path, "GET");
    }

    @Override
    public URLConnection postStream(String path) throws IOException {
        HttpURLConnection connection = open(path, "POST");
        connection.setDoOutput(true);
        // Chunked mode sends a body of unknown length in 8192-byte chunks instead of buffering all
        // of it first.
        connection.setChunkedStreamingMode(CHUNK_SIZE);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        return new PostConnection(connection);
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // A null auth string sends no Authorization header.
        if (authString != null) {
            connection.setRequestProperty("Authorization", authString);
        }
        return connection;
    }

    @Override
    public String toString() {
        return "HttpStreamingService [" + baseUrl + "]";
    }

    /** A POST whose output stream, once closed, checks the server's answer. */
    private static class PostConnection extends URLConnection {

        /**
         * Headers must be set on http before it is wrapped; URLConnection setters called on the
         * wrapper are not passed to it.
         */
        private final HttpURLConnection http;

        PostConnection(HttpURLConnection http) {
            // The wrapper reports the same URL as the connection it wraps.
            super(http.getURL());
            this.http = http;
        }

        @Override
        public void connect() throws IOException {
            http.connect();
            // Sets the inherited connected flag so that the base class sees the wrapper as
            // connected.
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return http.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return new FilterOutputStream(http.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Passes array writes through in one call; FilterOutputStream would otherwise
                    // write them one byte at a time.
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // Closing first ends the chunked request body; only then can getResponseCode
                    // read the server's answer.
                    super.close();
                    int status = http.getResponseCode();
                    // Any status outside 200 to 299, such as 403, turns the close into an
                    // IOException.
                    if (status < 200 || status >= 300) {
                        throw new IOException("Writing " + http.getURL() + " refused: HTTP " + status);
                    }
                }
            };
        }
    }
}
