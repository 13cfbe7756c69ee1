/*
 * Frames each value as a four-byte length followed by its Java serialization bytes, so a reader
 * knows how much of a shared stream belongs to one value. write serializes into memory first to
 * learn that length. read takes exactly that many bytes, then deserializes them through a class
 * filter and a class lookup that tries the thread's context loader first.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Writes any serializable value as a length-prefixed Java serialization record and reads it back,
 * resolving classes through the thread context class loader. Only platform, stage, JDK and Joda
 * date classes are read.
 */
public class ObjectSerializer implements Serializer {

    /**
     * The rules are checked left to right: a graph nested deeper than 64 is refused, classes under
     * the listed package prefixes pass, and the final !* rejects every other class.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=64;java.**;com.pb.spectrum.**;com.g1.**;org.joda.time.**;!*");

    @Override
    public void write(DataOutput output, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before bytes.size() is read, which flushes its buffered block data
        // into bytes; a size taken inside the try could be too small.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        // Example: a value that serializes to 300 bytes is written as the int 300 followed by
        // those 300 bytes.
        output.writeInt(bytes.size());
        output.write(bytes.toByteArray());
    }

    @Override
    public Object read(DataInput input) throws IOException {
        byte[] bytes = new byte[input.readInt()];
        // readFully waits until the whole record has arrived, so a record split across several
        // network reads is still deserialized as one.
        input.readFully(bytes);
        try (ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes))) {
            // ObjectInputStream accepts the filter only before the first object is read, so it is
            // set here, ahead of readObject.
            in.setObjectInputFilter(FILTER);
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class in remote component data: " + e.getMessage(), e);
        }
    }

    private static class ContextObjectInputStream extends ObjectInputStream {

        ContextObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                try {
                    // Passing false defers the class's static initializers until the class is
                    // first used.
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException e) {
                    // fall back to the default lookup
                }
            }
            // This also covers primitive type names such as int, which Class.forName cannot
            // resolve.
            return super.resolveClass(desc);
        }
    }
}
