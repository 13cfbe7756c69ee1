package com.pb.spectrum.api.audit.query;

/**
 * The field audit log entries are ordered by, and the direction.
 */
public class OrderParameters {

    private final String orderBy;
    private final boolean ascending;

    public OrderParameters(String orderBy, boolean ascending) {
        this.orderBy = orderBy;
        this.ascending = ascending;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public boolean isAscending() {
        return ascending;
    }
}
