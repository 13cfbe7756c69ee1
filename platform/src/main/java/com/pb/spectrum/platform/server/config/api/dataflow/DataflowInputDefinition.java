package com.pb.spectrum.platform.server.config.api.dataflow;

import javax.xml.bind.annotation.XmlElement;

/** An input of a service or subflow dataflow and the port its stage writes to. */
public class DataflowInputDefinition extends DataflowBoundaryDefinition {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "output_port")
    private DataflowOutputPortDefinition outputPort;

    public DataflowOutputPortDefinition getOutputPort() {
        return outputPort;
    }

    public void setOutputPort(DataflowOutputPortDefinition outputPort) {
        this.outputPort = outputPort;
    }
}
