/*
 * Reads serialized DataMap objects one after another from a Java object stream, optionally
 * resolving classes through a supplied class loader. read returns null at the end of the stream
 * and closes it on the way, so any later read throws IllegalStateException. Each read is timed by
 * a perfmon Monitor.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

public class InputStreamDataMapInput implements DataMapInput {

    private ObjectInputStream objectInputStream;

    private boolean closed = false;

    public InputStreamDataMapInput(InputStream inputStream) throws IOException {
        this(inputStream, null);
    }

    public InputStreamDataMapInput(InputStream inputStream, ClassLoader classLoader) throws IOException {
        assert inputStream != null : "inputStream cannot be null";
        // Building an ObjectInputStream reads the stream header at once, so an empty or
        // non-serialized stream fails here with IOException. A supplied loader lets classes be
        // resolved that this class's own loader cannot see.
        this.objectInputStream = classLoader != null ? new ClassLoaderObjectInputStream(classLoader, inputStream)
                : new ObjectInputStream(inputStream);
    }

    @Override
    public DataMap read() throws DataMapIOException {
        if (closed) {
            throw new IllegalStateException("InputStreamDataMapInput is already closed");
        }

        Monitor monitor = MonitorFactory.start("InputStreamDataMapInput.read");
        try {
            // An object that is not a DataMap fails with ClassCastException, which is not wrapped
            // in DataMapIOException.
            return (DataMap) objectInputStream.readObject();
        } catch (EOFException e) {
            // The EOFException signals the end of the file
            close();
            return null;
        } catch (IOException | ClassNotFoundException e) {
            throw new DataMapIOException(e);
        } finally {
            monitor.stop();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        try {
            // Set before closing, so a close that throws still leaves the input marked closed and
            // later reads fail fast.
            closed = true;
            objectInputStream.close();
        } catch (IOException e) {
            throw new DataMapIOException(e);
        }
    }
}
