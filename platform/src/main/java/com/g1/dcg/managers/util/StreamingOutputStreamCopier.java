/*
 * Copies an input stream into a JAX-RS response body in 8192-byte chunks when the framework calls
 * write.
 */
package com.g1.dcg.managers.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.core.StreamingOutput;

/**
 * Streams an input stream into a JAX-RS response body, closing the input when done.
 */
public class StreamingOutputStreamCopier implements StreamingOutput {

    private final InputStream input;

    public StreamingOutputStreamCopier(InputStream input) {
        this.input = input;
    }

    @Override
    public void write(OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            // The input is closed even when reading or writing fails; the output stream is left
            // for the container to close.
            input.close();
        }
    }
}
