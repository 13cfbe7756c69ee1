/*
 * Maps an FTP URL to streams: each get*Stream call opens a fresh session through the server
 * object, starts a transfer on the URL-decoded path and returns a wrapper whose close finishes the
 * transfer and disconnects. A failure after the session is open disconnects it before the
 * exception reaches the caller, so the caller never holds a session it must end itself.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.remote;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;

import org.apache.commons.net.ftp.FTPClient;

import com.pb.spectrum.api.fileserver.StreamConnection;

/**
 * Streams of a file on an FTP server. Each stream has its own FTP session, which sends NOOPs
 * every noopInterval seconds during the transfer so the control connection does not time out,
 * and which ends when the stream is closed.
 */
public class ESFileRemoteStreamConnection implements StreamConnection {

    private final ESFileRemoteServer server;
    /**
     * Seconds between keep-alive NOOPs; zero or a negative value leaves the client's keep-alive
     * setting as it is (see open).
     */
    private final int noopInterval;
    private final URL url;

    public ESFileRemoteStreamConnection(ESFileRemoteServer server, int noopInterval, URL url) {
        this.server = server;
        this.noopInterval = noopInterval;
        this.url = url;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        final FTPClient ftp = open();
        InputStream raw;
        try {
            raw = ftp.retrieveFileStream(getPath());
        } catch (IOException e) {
            server.disconnect(ftp);
            throw e;
        }
        InputStream in = opened(raw, ftp, "read");
        return new FilterInputStream(in) {
            // Makes close run once, so a second call neither waits for another transfer reply nor
            // disconnects the session twice.
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    try {
                        super.close();
                        // The transfer's final reply can only be read after the data stream is
                        // closed, so super.close comes first; a failed read reply is not reported,
                        // unlike a failed write.
                        ftp.completePendingCommand();
                    } finally {
                        server.disconnect(ftp);
                    }
                }
            }
        };
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        final FTPClient ftp = open();
        OutputStream raw;
        try {
            raw = append ? ftp.appendFileStream(getPath()) : ftp.storeFileStream(getPath());
        } catch (IOException e) {
            server.disconnect(ftp);
            throw e;
        }
        OutputStream out = opened(raw, ftp, "write");
        return new FilterOutputStream(out) {
            private boolean closed;

            // FilterOutputStream's own block write sends the bytes one at a time; passing the
            // whole block to the FTP data stream keeps transfers in bulk.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    try {
                        super.close();
                        // False means the server did not confirm the upload, so close throws with
                        // the server's reply text, and the finally still ends the session.
                        if (!ftp.completePendingCommand()) {
                            throw new IOException("Unable to complete writing " + url + ": " + ftp.getReplyString());
                        }
                    } finally {
                        server.disconnect(ftp);
                    }
                }
            }
        };
    }

    @Override
    public URL getUrl() throws IOException {
        return url;
    }

    private FTPClient open() throws IOException {
        FTPClient ftp = server.connect(url);
        // For example, noopInterval 30 sets a 30-second keep-alive timeout; 0 sends no NOOPs.
        if (noopInterval > 0) {
            ftp.setControlKeepAliveTimeout(Duration.ofSeconds(noopInterval));
        }
        return ftp;
    }

    /** The stream the session opened; without one the session ends and the FTP reply is thrown. */
    private <T> T opened(T stream, FTPClient ftp, String action) throws IOException {
        if (stream == null) {
            // Reads the refusal reply before disconnecting, so the exception carries the server's
            // own message.
            String reply = ftp.getReplyString();
            server.disconnect(ftp);
            throw new IOException("Unable to " + action + " " + url + ": " + reply);
        }
        return stream;
    }

    private String getPath() throws IOException {
        try {
            // The URL path is percent-encoded, so /in/my%20file.txt becomes /in/my file.txt before
            // it goes to the server; URLDecoder also turns '+' into a space, and Java always
            // supports UTF-8, so the catch only meets the checked exception.
            return URLDecoder.decode(url.getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return "ESFileRemoteStreamConnection [url=" + url + "]";
    }
}
