/*
 * Binds one stage output port to the collecting adapter that its sink channel writes into. A
 * DataMapOutput is attached per request to receive the rows, and the output file that those rows
 * belong in is tracked beside it. close releases the stream, but the file reference is kept so
 * that it can still be used for the response.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.CollectionDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

/**
 * Wrapper class for a microflow output channel.
 */
public class MicroFlowOutput {

    /**
     * Shared with the CollectionSinkChannel created for the same port, so rows the stage emits go
     * to whichever output is currently attached.
     */
    private CollectionDataMapOutputAdapter collection;
    private DataMapOutput dataMapOutput;

    //microflow output file
    private MicroFlowFile outputFile;

    MicroFlowOutput(CollectionDataMapOutputAdapter collection) {
        this.collection = collection;
    }

    public void setDataMapOutput(DataMapOutput output) {
        this.dataMapOutput = output;
        this.collection.setDataMapOutput(output);
    }

    public CollectionDataMapOutputAdapter getCollectionAdapter() {
        return collection;
    }

    public MicroFlowFile getOutputFile() {
        return outputFile;
    }

    /**
     * Set independently of setDataMapOutput, and close leaves it unchanged.
     */
    public void setOutputFile(MicroFlowFile outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Closing twice does nothing, because the output field is cleared after the first close.
     */
    public void close() {
        if (dataMapOutput != null) {
            dataMapOutput.close();
            dataMapOutput = null;
            this.collection.setDataMapOutput(null);
        }
    }

}
