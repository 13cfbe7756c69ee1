/*
 * A concrete ProcessFlowEvent adding no state; its constructor hands all four values unchanged to
 * ProcessFlowEvent.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

public class ProcessFlowCompletedEvent extends ProcessFlowEvent {
    private static final long serialVersionUID = 1L;

    public ProcessFlowCompletedEvent(String processId, String processFlowId, String user, String state) {
        super(processId, processFlowId, user, state);
    }
}
