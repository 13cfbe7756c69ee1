/*
 * Serializable, mutable snapshot of one activity of a process flow run, stored by activity id in a
 * ProcessFlowRuntimeStatusEntry through addActivity. It has no defaults beyond Java's, so strings
 * and dates are null and the return code is zero until set.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import java.io.Serializable;
import java.util.Date;

/** The live state of one activity of a running process flow. */
public class ActivityRuntimeStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ties the activity to its process run.
     */
    private String processId;
    private String activityId;
    private String label;
    private String state;
    private Date started;
    /**
     * Null until set, as is started.
     */
    private Date finished;
    private String comment;
    /**
     * Zero until set, so a zero alone does not tell an activity that returned 0 from one whose
     * code was never set.
     */
    private long returnCode;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(long returnCode) {
        this.returnCode = returnCode;
    }
}
