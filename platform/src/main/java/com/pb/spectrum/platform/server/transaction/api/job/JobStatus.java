/*
 * Serializable bean for the stored state of one job run. It holds the id and history number,
 * agent, user, status string, start and finish times, per-outcome record counts, comments and an
 * optional owning process flow id. Only the processed total is derived; every other property is
 * returned exactly as last set.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The stored state of one job run. */
public class JobStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The job's id (a UUID). */
    private String id;
    /** The job's history number. */
    private long num;
    private String name;
    private String agentId;
    private String user;
    private String status;
    private Date started;
    private Date finished;
    /**
     * The three outcome counters are the only stored counts. getRecordsProcessed adds them, so
     * there is no field or setter for the total.
     */
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    /**
     * Starts empty. setComments replaces the list reference, so a null argument leaves getComments
     * returning null.
     */
    private List<String> comments = new ArrayList<String>();
    private String processFlowId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getNum() {
        return num;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** running, paused, succeeded, failed or cancelled. */
    public String getStatus() {
        return status;
    }

    /**
     * Stored as a plain string; nothing here checks it against the documented values.
     */
    public void setStatus(String status) {
        this.status = status;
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

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public void setRecordsSucceeded(long recordsSucceeded) {
        this.recordsSucceeded = recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public void setRecordsFailed(long recordsFailed) {
        this.recordsFailed = recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    public void setRecordsMalformed(long recordsMalformed) {
        this.recordsMalformed = recordsMalformed;
    }

    /** Records read: succeeded, failed and malformed together. */
    public long getRecordsProcessed() {
        // Computed on each call; for example, 90 succeeded, 7 failed and 3 malformed give 100.
        // This is plain long addition, so totals beyond Long.MAX_VALUE would wrap.
        return recordsSucceeded + recordsFailed + recordsMalformed;
    }

    public List<String> getComments() {
        return comments;
    }

    public void setComments(List<String> comments) {
        this.comments = comments;
    }

    /** The process flow run this job belongs to, if any. */
    public String getProcessFlowId() {
        return processFlowId;
    }

    public void setProcessFlowId(String processFlowId) {
        this.processFlowId = processFlowId;
    }

    @Override
    public String toString() {
        // Prints only id, name and status, leaving out counts, dates and comments.
        return "JobStatus[" + id + ", " + name + ", " + status + "]";
    }
}
