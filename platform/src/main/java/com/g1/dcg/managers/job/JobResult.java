/*
 * One job run as the job history shows it, copied field by field from a transaction-layer
 * JobStatus. Only the constructors set the fields and the getters expose them; the no-argument
 * constructor leaves every field null or zero.
 */
package com.g1.dcg.managers.job;

import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;

import java.util.Date;
import java.util.List;

/**
 * One run of a job as the job history lists it.
 */
public class JobResult {

    private String id;
    private long num;
    private String user;
    private Date started;
    private Date finished;
    private String status;
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    private String comment;

    public JobResult() {
    }

    public JobResult(JobStatus status) {
        this.id = status.getId();
        this.num = status.getNum();
        this.user = status.getUser();
        this.started = status.getStarted();
        this.finished = status.getFinished();
        this.status = status.getStatus();
        this.recordsSucceeded = status.getRecordsSucceeded();
        this.recordsFailed = status.getRecordsFailed();
        this.recordsMalformed = status.getRecordsMalformed();
        // The comment list becomes one string, e.g. [a, b] gives "a; b"; a null list stays null,
        // while an empty list gives the empty string.
        List<String> comments = status.getComments();
        this.comment = comments == null ? null : String.join("; ", comments);
    }

    public String getId() {
        return id;
    }

    public long getNum() {
        return num;
    }

    public String getUser() {
        return user;
    }

    public Date getStarted() {
        return started;
    }

    public Date getFinished() {
        return finished;
    }

    public String getStatus() {
        return status;
    }

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    public String getComment() {
        return comment;
    }
}
