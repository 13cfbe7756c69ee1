/*
 * Serializable carrier of one product job's identity, timing, outcome and record counts, filled
 * field by field through its setters and returned by ProductJobExecutor.getExecutionState.
 */
package com.pb.spectrum.api.product.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The state of a job a product started. */
public class ProductJobExecutionStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private String jobId;
    /**
     * A primitive, so it reads 0 until set, as do the four record counts.
     */
    private long jobHistoryId;
    private String jobName;
    private String userName;
    /**
     * Free text; nothing in this class limits it to fixed values.
     */
    private String status;
    /**
     * The Date objects are stored and returned as given, so a caller changing one changes this
     * status.
     */
    private Date started;
    private Date finished;
    private long recordsProcessed;
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    /**
     * Starts as an empty list, so getComments is non-null unless setComments(null) is called.
     */
    private List<String> comments = new ArrayList<String>();

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public long getJobHistoryId() {
        return jobHistoryId;
    }

    public void setJobHistoryId(long jobHistoryId) {
        this.jobHistoryId = jobHistoryId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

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

    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    public void setRecordsProcessed(long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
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

    /**
     * Returns the live list: comments added to it become part of this status.
     */
    public List<String> getComments() {
        return comments;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setComments(List<String> comments) {
        this.comments = comments;
    }
}
