/*
 * Holds the stored state of one process flow activity as a plain serializable bean;
 * ProcessFlowTransactionProviderImpl creates one on the activity's first event, updates it on
 * later events and adds the job link through addJobActivityStatus.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.io.Serializable;
import java.util.Date;

/** The stored state of one activity of a process flow run. */
public class ActivityStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The job id for a job activity, set together with the activity type; null otherwise.
     */
    private String activityStatusId;
    private String activityId;
    private String activityType;
    private String label;
    private String state;
    /**
     * Set only when the activity completes, so it reads 0 until then.
     */
    private long returnCode;
    private Date started;
    /**
     * Null until a completion event arrives; started comes from the first event seen for the
     * activity.
     */
    private Date finished;
    private String comment;

    public String getActivityStatusId() {
        return activityStatusId;
    }

    public void setActivityStatusId(String activityStatusId) {
        this.activityStatusId = activityStatusId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /** "Job" for a job activity. */
    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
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

    public long getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(long returnCode) {
        this.returnCode = returnCode;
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

    @Override
    public String toString() {
        // Leaves out the times, type and comment.
        return "ActivityStatus[" + activityId + ", " + label + ", " + state + ", rc=" + returnCode + "]";
    }
}
