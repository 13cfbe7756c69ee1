/*
 * Holds the three request counts of one service and account, summed over a span of days. The
 * in-memory provider's listServiceHistory creates one of these per service and account, then adds
 * each day's summary to it through the increment methods.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

/**
 * Request counts of one service for one account: successes, failures and errors.
 */
public class ServiceHistory {

    private String serviceName;
    private String accountId;
    private long successCount;
    private long failureCount;
    private long errorCount;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(long failureCount) {
        this.failureCount = failureCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Adds count to the running total. No range check is made: a negative count lowers the total,
     * and a sum past Long.MAX_VALUE wraps as Java long arithmetic does. For example, a total of 5
     * followed by incrementSuccessCount(3) gives 8.
     */
    public void incrementSuccessCount(long count) {
        successCount += count;
    }

    public void incrementFailureCount(long count) {
        failureCount += count;
    }

    public void incrementErrorCount(long count) {
        errorCount += count;
    }
}
