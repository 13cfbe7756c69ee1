/*
 * Immutable base for process flow events: the four strings are fixed at construction and the
 * creation time is captured automatically.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.io.Serializable;
import java.util.Date;

/** A change of state of one running process flow. */
public abstract class ProcessFlowEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String processId;
    private final String processFlowId;
    private final String user;
    private final String state;
    /**
     * Taken from the clock when the event object is built, not passed in; getTimestamp returns
     * this same Date, not a copy.
     */
    private final Date timestamp = new Date();

    protected ProcessFlowEvent(String processId, String processFlowId, String user, String state) {
        this.processId = processId;
        this.processFlowId = processFlowId;
        this.user = user;
        this.state = state;
    }

    public String getProcessId() {
        return processId;
    }

    /** The process flow's name. */
    public String getProcessFlowId() {
        return processFlowId;
    }

    public String getUser() {
        return user;
    }

    /** One of running, succeeded, failed, cancelled. */
    public String getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Leaves out user and timestamp; a started event for process 7 of flow Load prints
        // ProcessFlowStartedEvent[processId=7, processFlowId=Load, state=running].
        return getClass().getSimpleName() + "[processId=" + processId + ", processFlowId=" + processFlowId
                + ", state=" + state + "]";
    }
}
