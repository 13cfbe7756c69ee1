/*
 * Feeds a nested dataflow's input channel from a port of the enclosing stage: when the nested
 * dataflow starts its Startable channels, every row read from the port is put on this channel and
 * the channel is then closed, so the nested stages read the rows and then the end.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class InputPortChannelAdapter extends IterableSourceChannel {

    public InputPortChannelAdapter(String id, final InputPort inputPort) {
        super(id, new Iterable<DataMap>() {
            @Override
            public Iterator<DataMap> iterator() {
                return new PortIterator(inputPort);
            }
        });
    }

    /**
     * Reads the port row by row until it returns null.
     */
    private static class PortIterator implements Iterator<DataMap> {
        private final InputPort inputPort;
        private DataMap next;

        PortIterator(InputPort inputPort) {
            this.inputPort = inputPort;
            next = inputPort.read();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public DataMap next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            DataMap current = next;
            next = inputPort.read();
            return current;
        }
    }
}
