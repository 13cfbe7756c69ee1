/*
 * Frames text as a byte count followed by its UTF-8 bytes, with -1 standing for null.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a string (or null) as a length-prefixed UTF-8 byte sequence; length -1 means null.
 */
public class StringSerializer implements Serializer {

    @Override
    public void write(DataOutput output, Object value) throws IOException {
        if (value == null) {
            output.writeInt(-1);
            return;
        }
        // Any other object is written through its toString and comes back as a String. The count
        // is in bytes, not chars: "é" is written as 2 followed by two bytes.
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    @Override
    public Object read(DataInput input) throws IOException {
        int length = input.readInt();
        // Any negative count reads as null, not only -1.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
