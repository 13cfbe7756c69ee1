package com.pb.spectrum.platform.server.config.api.dataflow;

/**
 * What a dataflow is for: a batch job, a real-time service, or a subflow used inside others.
 */
public enum DataflowType {
    Job,
    Service,
    Subflow
}
