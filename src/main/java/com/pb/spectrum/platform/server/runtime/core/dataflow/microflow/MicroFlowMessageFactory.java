/*
 * Creates the message ends of a distributed stage. The distributing side sends requests and
 * receives responses under its correlation id; each server running the microflows receives
 * requests and sends responses under the same id, given to it as the selector id.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

public interface MicroFlowMessageFactory {

    MicroFlowRequestSender createRequestSender(String correlationId);

    MicroFlowResponseReceiver createResponseReceiver(String correlationId);

    MicroFlowRequestReceiver createRequestReceiver(String selectorId);

    MicroFlowResponseSender createResponseSender(String selectorId);
}
