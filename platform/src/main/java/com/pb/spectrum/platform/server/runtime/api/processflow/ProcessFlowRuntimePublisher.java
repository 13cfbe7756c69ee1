package com.pb.spectrum.platform.server.runtime.api.processflow;

/** Controls running process flows. */
public interface ProcessFlowRuntimePublisher {
    void stopProcessFlow(String processId);
}
