/*
 * Receives, in the distributing stage, the responses to its requests.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowResponseReceiver extends MicroflowReceiver<MicroFlowResponse> {
}
