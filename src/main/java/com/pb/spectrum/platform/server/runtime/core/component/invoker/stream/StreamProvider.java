package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Supplies the data streams of a channel to a remote component.
 */
public interface StreamProvider {

    void connect() throws IOException;

    void reconnect() throws IOException;

    DataInput getDataInput() throws IOException;

    DataOutput getDataOutput() throws IOException;

    void close() throws IOException;
}
