package com.pb.spectrum.platform.server.runtime.api.processflow;

public interface ProcessFlowRuntimeProvider {
}
