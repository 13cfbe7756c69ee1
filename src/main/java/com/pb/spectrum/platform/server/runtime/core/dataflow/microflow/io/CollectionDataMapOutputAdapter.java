/*
 * A write-only collection that passes every added row to a DataMapOutput, so a sink channel can
 * write straight into a file or message stream. The rows are not kept: size counts the rows added
 * and the collection cannot be iterated. The output may be swapped between runs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

import java.util.AbstractCollection;
import java.util.Iterator;

public class CollectionDataMapOutputAdapter extends AbstractCollection<DataMap> {

    private volatile DataMapOutput dataMapOutput;
    private int count;

    public CollectionDataMapOutputAdapter() {
        this(null);
    }

    public CollectionDataMapOutputAdapter(DataMapOutput dataMapOutput) {
        this.dataMapOutput = dataMapOutput;
    }

    public void setDataMapOutput(DataMapOutput dataMapOutput) {
        this.dataMapOutput = dataMapOutput;
        count = 0;
    }

    @Override
    public boolean add(DataMap dataMap) {
        DataMapOutput output = dataMapOutput;
        if (output == null) {
            throw new IllegalStateException("No output to write to");
        }
        output.write(dataMap);
        count++;
        return true;
    }

    @Override
    public Iterator<DataMap> iterator() {
        throw new UnsupportedOperationException("Rows are written through, not kept");
    }

    @Override
    public int size() {
        return count;
    }
}
