package com.pb.spectrum.platform.server.config.api.dataflow;

/** An input port of a stage in a dataflow definition. */
public class DataflowInputPortDefinition extends DataflowPortDefinition {
    private static final long serialVersionUID = 1L;
}
