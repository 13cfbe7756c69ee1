/*
 * Immutable, serializable base for activity events: subclasses pass process id, activity id, label
 * and state to the protected constructor. Every field is final and exposed by a getter only, and
 * the timestamp is the time the event object was built.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.io.Serializable;
import java.util.Date;

/** A change of state of one activity of a running process flow. */
public abstract class ActivityEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String processId;
    private final String activityId;
    private final String label;
    private final String state;
    /**
     * Set by the field initializer during construction; Date is mutable, and getTimestamp returns
     * this same instance.
     */
    private final Date timestamp = new Date();

    protected ActivityEvent(String processId, String activityId, String label, String state) {
        this.processId = processId;
        this.activityId = activityId;
        this.label = label;
        this.state = state;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getLabel() {
        return label;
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
        return getClass().getSimpleName() + "[processId=" + processId + ", activityId=" + activityId
                + ", label=" + label + ", state=" + state + "]";
    }
}
