package com.pb.spectrum.platform.server.runtime.core.protocol.esfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import com.pb.spectrum.api.fileserver.StreamConnection;

/**
 * URL connection of an esfile URL: its streams come from the file server's stream connection;
 * output appends when the URL asked for it.
 */
public class ESFileURLConnection extends URLConnection {

    private final StreamConnection streamConnection;
    private final boolean append;

    public ESFileURLConnection(StreamConnection streamConnection, boolean append) throws IOException {
        super(streamConnection.getUrl());
        this.streamConnection = streamConnection;
        this.append = append;
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return streamConnection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return streamConnection.getOutputStream(append);
    }
}
