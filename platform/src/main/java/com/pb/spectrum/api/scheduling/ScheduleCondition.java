package com.pb.spectrum.api.scheduling;

import java.io.Serializable;
import java.util.Date;

/**
 * When a task runs: from a start date to an optional end date, either by a cron expression or
 * every interval seconds; repeatCount is how many times it repeats after the first run (0 runs
 * once, -1 repeats for ever).
 */
public class ScheduleCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date startDate;
    private Date endDate;
    private String cronExpression;
    private int interval;
    private int repeatCount;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    /** Seconds between runs. */
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    @Override
    public String toString() {
        return "ScheduleCondition[start=" + startDate + ", end=" + endDate + ", cron=" + cronExpression + ", interval="
                + interval + ", repeat=" + repeatCount + "]";
    }
}
