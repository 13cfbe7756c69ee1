package com.pb.spectrum.platform.server.runtime.api.microflow;

/**
 * Starts, stops and cancels the runners of a distributed (micro-flow) stage, by the selector
 * id of the flow.
 */
public interface MicroFlowRuntimePublisher {

    void startFlow(String selectorId, MicroFlowStartRequest startRequest);

    void stopFlow(String selectorId);

    void cancelFlow(String selectorId);
}
