/*
 * Writes DataMap records as a sequence of Java-serialized objects, the format
 * InputStreamDataMapInput reads back. Each write is timed by a perfmon Monitor, and a write after
 * close throws IllegalStateException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class OutputStreamDataMapOutput implements DataMapOutput {

    private ObjectOutputStream objectOutputStream;

    private boolean closed;

    public OutputStreamDataMapOutput(OutputStream outputStream) throws IOException {
        assert outputStream != null : "objectOutputStream cannot be null";
        // The ObjectOutputStream constructor writes the stream header right away, so a reader can
        // open the stream before the first record is written.
        this.objectOutputStream = new ObjectOutputStream(outputStream);
    }

    @Override
    public void write(DataMap dataMap) throws DataMapIOException {
        if (closed) {
            throw new IllegalStateException("OutputStreamDataMapWriter is already closed");
        }

        Monitor monitor = MonitorFactory.start("OutputStreamDataMapOutput.write");
        try {
            // Clearing the stream's handle table makes each record self-contained. It also stops
            // the stream from keeping references to every map written. As a result, a map written
            // again is sent in full rather than as a back-reference to its earlier state.
            objectOutputStream.reset();
            objectOutputStream.writeObject(dataMap);
        } catch (IOException e) {
            throw new DataMapIOException(e);
        } finally {
            monitor.stop();
        }
    }

    @Override
    public void close() throws DataMapIOException {
        try {
            // Marked closed first, so later writes fail fast even if closing throws. Repeated
            // calls are not guarded and close the stream again.
            closed = true;
            objectOutputStream.close();
        } catch (IOException e) {
            throw new DataMapIOException(e);
        }
    }
}
