package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.Date;
import java.util.List;

/**
 * The service transaction log. Days run from "from" to "to", both included; a null "to" means
 * no end.
 */
public interface ServiceLoggingTransactionProvider {

    /** Counts per service and account over the days. */
    List<ServiceHistory> listServiceHistory(Date from, Date to) throws ServiceTransactionException;

    /** Counts per service, account and day over the days. */
    List<ServiceHistorySummary> listServiceHistorySummary(Date from, Date to) throws ServiceTransactionException;

    /** Deletes the counts of one service, account and day. */
    void clear(ServiceHistorySummaryKey key) throws ServiceTransactionException;
}
