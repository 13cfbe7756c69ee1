/*
 * Carries a copy of one process flow run as ProcessFlowTransactionProviderImpl returns it, with
 * every field filled from the run's history item and its agent; the lists it receives there are
 * fresh copies, but the ActivityStatus objects in them are the stored ones.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The stored state of one process flow run. */
public class ProcessFlowStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The run's process id. */
    private String id;
    /**
     * The run's sequence number, starting at 1 in the order the runs were created.
     */
    private long processNum;
    /** The process flow's name. */
    private String processFlowId;
    private String agentId;
    /**
     * The history item's user: the creating user, or the user of the latest flow event that
     * carried one.
     */
    private String startedBy;
    /**
     * The state string exactly as the latest flow event gave it.
     */
    private String state;
    private Date started;
    /**
     * Null while the run has not completed.
     */
    private Date finished;
    /**
     * Both lists start empty, so a bean built without setters can be read and added to; the
     * setters replace the list rather than copy it.
     */
    private List<String> comments = new ArrayList<String>();
    private List<ActivityStatus> activitiesStatus = new ArrayList<ActivityStatus>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getProcessNum() {
        return processNum;
    }

    public void setProcessNum(long processNum) {
        this.processNum = processNum;
    }

    public String getProcessFlowId() {
        return processFlowId;
    }

    public void setProcessFlowId(String processFlowId) {
        this.processFlowId = processFlowId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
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

    public List<String> getComments() {
        return comments;
    }

    public void setComments(List<String> comments) {
        this.comments = comments;
    }

    public List<ActivityStatus> getActivitiesStatus() {
        return activitiesStatus;
    }

    public void setActivitiesStatus(List<ActivityStatus> activitiesStatus) {
        this.activitiesStatus = activitiesStatus;
    }

    @Override
    public String toString() {
        // Leaves out the times, agent, comments and activities.
        return "ProcessFlowStatus[" + id + ", " + processFlowId + ", " + state + "]";
    }
}
