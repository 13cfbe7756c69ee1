package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.IOException;

/**
 * The link to a remote component process: starts it, tells the port its listener accepts
 * sessions on, and stops it.
 */
public interface Connection {

    void connect() throws IOException;

    void reconnect() throws IOException;

    int getPort() throws IOException;

    void close() throws IOException;
}
