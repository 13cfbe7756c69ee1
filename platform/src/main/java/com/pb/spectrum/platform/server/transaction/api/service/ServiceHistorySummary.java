/*
 * Holds the three counts of one service and account on one day. The in-memory provider keeps one
 * of these per key, adds to its counts on each log call, and returns field-by-field copies, so a
 * setter called on a returned object does not change the stored one.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.Date;

/**
 * Request counts of one service for one account on one day.
 */
public class ServiceHistorySummary {

    private String service;
    private String accountID;
    /**
     * Set by the provider to midnight of the day in the default time zone. Range filters compare
     * days by this instant with before and after.
     */
    private Date day;
    private long successCount;
    private long failureCount;
    private long errorCount;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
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
}
