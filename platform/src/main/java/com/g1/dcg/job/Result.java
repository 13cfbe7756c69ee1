/*
 * The outcome of one job of a "job execute" run, with the delimiter its report line uses.
 */
package com.g1.dcg.job;

/**
 * JobExecutor creates one per job before submitting it, then fills the package-private fields as
 * submission and polling go on; ResultsFormatter reads them through the getters.
 */
public class Result {
    private final String jobName;
    private final String delimiter;
    /**
     * Stays null when submission failed, which is how JobExecutor and ResultsFormatter tell a
     * failed job from a submitted one.
     */
    String jobId;
    /**
     * "submitted" or "failed" after submission, the server's status after each poll, or "timed
     * out" when the run's deadline passed.
     */
    String status;
    /**
     * Formatted by JobExecutor from epoch milliseconds or taken as the server's text; null when
     * the server gave none.
     */
    String started;
    String finished;
    /**
     * The record counts stay 0 unless a poll returns them, since optLong yields 0 for a missing
     * key.
     */
    long recordsProcessed;
    long recordsSucceeded;
    long recordsFailed;
    long recordsMalformed;
    /**
     * The server or exception text for a failed submission, the joined job comments after a poll,
     * or the timeout note.
     */
    String message;

    Result(String jobName, String delimiter) {
        this.jobName = jobName;
        this.delimiter = delimiter;
    }

    public String getJobName() {
        return jobName;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public String getStarted() {
        return started;
    }

    public String getFinished() {
        return finished;
    }

    public long getRecordsProcessed() {
        return recordsProcessed;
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

    public String getMessage() {
        return message;
    }
}
