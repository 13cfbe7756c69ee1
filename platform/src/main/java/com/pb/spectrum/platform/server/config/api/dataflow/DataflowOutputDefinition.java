package com.pb.spectrum.platform.server.config.api.dataflow;

import javax.xml.bind.annotation.XmlElement;

/** An output of a service or subflow dataflow and the port its stage reads from. */
public class DataflowOutputDefinition extends DataflowBoundaryDefinition {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "input_port")
    private DataflowInputPortDefinition inputPort;

    public DataflowInputPortDefinition getInputPort() {
        return inputPort;
    }

    public void setInputPort(DataflowInputPortDefinition inputPort) {
        this.inputPort = inputPort;
    }
}
