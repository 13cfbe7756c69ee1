/*
 * Reads a stage's input port as a DataMapInput. close leaves the port alone; the dataflow owns it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

public class InputPortDataMapInputAdapter implements DataMapInput {

    private final InputPort inputPort;

    public InputPortDataMapInputAdapter(InputPort inputPort) {
        this.inputPort = inputPort;
    }

    @Override
    public DataMap read() {
        return inputPort.read();
    }

    @Override
    public void close() {
    }
}
