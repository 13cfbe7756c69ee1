/*
 * Holds one activity of a process flow run for the history views: its name, status text, return
 * code, times and comment, all fixed by the constructor. Only the nested job run can change,
 * through setItem. It stays null until set, so an activity that is not a job, or is not yet
 * linked, has no item.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.items;

import java.util.Date;

/**
 * One activity of a process flow run; a job activity also carries the job run (item).
 */
public class HistoryItemChild {

    private String name;
    private String status;
    private long returnCode;
    private Date startTime;
    private Date endTime;
    private String comment;
    private HistoryItem item;

    public HistoryItemChild() {
    }

    public HistoryItemChild(String name, String status, long returnCode, Date startTime, Date endTime, String comment) {
        this.name = name;
        this.status = status;
        this.returnCode = returnCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public long getReturnCode() {
        return returnCode;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getComment() {
        return comment;
    }

    public HistoryItem getItem() {
        return item;
    }

    public void setItem(HistoryItem item) {
        this.item = item;
    }
}
