package com.pb.spectrum.platform.server.config.api.dataflow;

/** An output port of a stage in a dataflow definition. */
public class DataflowOutputPortDefinition extends DataflowPortDefinition {
    private static final long serialVersionUID = 1L;
}
