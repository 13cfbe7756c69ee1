/*
 * Exposes a DataMapInput as an Iterable so records can be read in a for-each loop. Each iterator
 * reads one record ahead: its constructor reads the first, next returns that record and reads the
 * following one, and a null read marks the end. All iterators pull from the same input, so they do
 * not restart the stream.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;

public class IterableDataMapInputAdapter implements Iterable<DataMap> {

    private DataMapInput dataMapInput;

    public IterableDataMapInputAdapter() {
        this(null);
    }

    public IterableDataMapInputAdapter(DataMapInput dataMapInput) {
        setDataMapInput(dataMapInput);
    }

    public void setDataMapInput(DataMapInput dataMapInput) {
        this.dataMapInput = dataMapInput;
    }

    @Override
    public Iterator<DataMap> iterator() {
        return new DataMapReaderIterator();
    }

    class DataMapReaderIterator implements Iterator<DataMap> {

        private DataMap nextDataMap;

        DataMapReaderIterator() {
            nextDataMap = dataMapInput != null ? dataMapInput.read() : null;
        }

        @Override
        public boolean hasNext() {
            return nextDataMap != null;
        }

        @Override
        public DataMap next() {
            DataMap currentDataMap = nextDataMap;
            // With no input set, or once the input is exhausted, next returns null instead of
            // throwing NoSuchElementException.
            nextDataMap = dataMapInput != null ? dataMapInput.read() : null;
            return currentDataMap;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Operation not supported");
        }
    }

}
