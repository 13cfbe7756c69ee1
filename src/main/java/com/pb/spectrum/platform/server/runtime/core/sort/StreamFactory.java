/*
 * Opens buffered data streams over the sort's temporary files. When compressed is set, reads go
 * through an inflater and writes through a deflater at its fastest level, so a file must be read
 * back with the same flag it was written with. The 64 KiB buffer sits outside the compression
 * layer, so small reads and writes reach the inflater or deflater in large blocks.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** Opens the temporary run and index files of the external sort, compressed or plain. */
public final class StreamFactory {
    private static final int BUFFER_SIZE = 64 * 1024;

    private StreamFactory() {
    }

    public static DataInputStream getDataInputStream(File file, boolean compressed) throws IOException {
        FileInputStream in = new FileInputStream(file);
        return new DataInputStream(new BufferedInputStream(compressed ? new InflaterInputStream(in) : in, BUFFER_SIZE));
    }

    public static DataOutputStream getDataOutputStream(File file, boolean compressed) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        return new DataOutputStream(new BufferedOutputStream(
                compressed ? new DeflaterOutputStream(out, new Deflater(Deflater.BEST_SPEED)) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            // The deflater is passed in rather than made by the stream, so
                            // DeflaterOutputStream does not end it on close. Ending it here frees
                            // its native memory even when the final flush throws.
                            def.end();
                        }
                    }
                } : out, BUFFER_SIZE));
    }

    /** Closes the stream, ignoring failures; null is allowed. */
    public static void silentClose(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more can be done with a stream that will not close
            }
        }
    }
}
