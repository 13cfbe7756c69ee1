/*
 * Sends the requests of a distributing stage to the servers that run its microflows.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowRequestSender extends MicroflowSender<MicroFlowRequest> {
}
