/*
 * The ports a nested dataflow is wired to: proxies over the enclosing stage's input and output
 * ports, one of the inputs being the iterated port.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;

import java.util.List;

public class NestedDataflowPorts {

    private final List<InputPort> inputPorts;
    private final List<OutputPort> outputPorts;
    private final InputPort iterationPort;

    public NestedDataflowPorts(List<InputPort> inputPorts, List<OutputPort> outputPorts, InputPort iterationPort) {
        this.inputPorts = inputPorts;
        this.outputPorts = outputPorts;
        this.iterationPort = iterationPort;
    }

    public List<InputPort> getInputPorts() {
        return inputPorts;
    }

    public List<OutputPort> getOutputPorts() {
        return outputPorts;
    }

    public InputPort getIterationPort() {
        return iterationPort;
    }
}
