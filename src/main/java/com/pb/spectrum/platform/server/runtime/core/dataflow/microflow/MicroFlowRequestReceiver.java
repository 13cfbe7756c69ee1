/*
 * Receives, on a server running microflows, the requests of one distributed stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowRequestReceiver extends MicroflowReceiver<MicroFlowRequest> {
}
