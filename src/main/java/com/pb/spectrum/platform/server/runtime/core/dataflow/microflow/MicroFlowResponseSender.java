/*
 * Sends the response of each executed request back to the distributing stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowResponseSender extends MicroflowSender<MicroFlowResponse> {
}
