package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes values to and reads them from the data streams of a remote component session.
 */
public interface Serializer {

    void write(DataOutput output, Object value) throws IOException;

    Object read(DataInput input) throws IOException;
}
