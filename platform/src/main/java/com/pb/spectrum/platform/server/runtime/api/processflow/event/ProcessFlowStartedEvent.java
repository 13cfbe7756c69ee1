/*
 * A concrete ProcessFlowEvent adding no state; its constructor hands all four values unchanged to
 * ProcessFlowEvent, which stamps the creation time.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

public class ProcessFlowStartedEvent extends ProcessFlowEvent {
    private static final long serialVersionUID = 1L;

    public ProcessFlowStartedEvent(String processId, String processFlowId, String user, String state) {
        super(processId, processFlowId, user, state);
    }
}
