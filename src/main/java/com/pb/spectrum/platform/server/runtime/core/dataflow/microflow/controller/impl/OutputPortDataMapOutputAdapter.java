/*
 * Passes each row written to a DataMapOutput straight to the wrapped OutputPort; close does
 * nothing, so the port's lifecycle stays with whoever owns it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

/**
 * Simple adapter to wrap an OutputPort as a DataMapOutput
 */
public class OutputPortDataMapOutputAdapter implements DataMapOutput {

    private OutputPort outputPort;

    public OutputPortDataMapOutputAdapter(OutputPort outputPort) {
        this.outputPort = outputPort;
    }

    @Override
    public void write(DataMap row) {
        this.outputPort.write(row);
    }

    @Override
    public void close() {
        //no-op
    }

}
