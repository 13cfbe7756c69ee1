/*
 * Names one service, account and day for clear. clear moves the day to midnight before looking it
 * up, so any time within that day selects the same counts.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.Date;

/**
 * Identifies the counts of one service, account and day in the service transaction log.
 */
public class ServiceHistorySummaryKey {

    private String service;
    private String accountID;
    /**
     * clear throws ServiceTransactionException for a null key or a null day, before it touches the
     * map.
     */
    private Date day;

    public ServiceHistorySummaryKey() {
    }

    public ServiceHistorySummaryKey(String service, String accountID, Date day) {
        this.service = service;
        this.accountID = accountID;
        this.day = day;
    }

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
}
