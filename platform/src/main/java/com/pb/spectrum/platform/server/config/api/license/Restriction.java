package com.pb.spectrum.platform.server.config.api.license;

import java.util.Date;

/**
 * A limit a licence puts on a mode, counted from a start date.
 */
public abstract class Restriction {

    private long limit;
    private Date startDate;

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
