package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;

import java.util.List;

/**
 * The stored run histories of jobs and process flows.
 */
public interface HistoryTransactionProvider {

    List<ExecutionHistoryItem> listHistoryItems(Select select) throws HistoryTransactionException;

    /** The value of the select's count aggregate. */
    long getTotal(AggregateSelect select) throws HistoryTransactionException;

    /** The run of that id, or null. */
    ExecutionHistoryItem getHistoryItem(String id) throws HistoryTransactionException;
}
