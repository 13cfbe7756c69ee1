package com.pb.spectrum.platform.server.runtime.api.dataflow;

public interface DataflowRuntimeProvider {
}
