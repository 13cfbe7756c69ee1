/*
 * Answers history queries by running the given Select through the EntityManager and returning the
 * matched ExecutionHistoryItems. getTotal runs the same query and lets the AggregateSelect reduce
 * the result rows. getHistoryItem builds an id-equality select. The entity manager must be set
 * before any call.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.List;
import java.util.Map;

/**
 * The run histories of jobs and process flows: the ExecutionHistoryItems that the job and process
 * flow transaction providers keep in the transaction store.
 */
public class HistoryTransactionProviderImpl implements HistoryTransactionProvider {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<ExecutionHistoryItem> listHistoryItems(Select select) throws HistoryTransactionException {
        return entityManager.<ExecutionHistoryItem>createQuery(select).execute().asList();
    }

    @Override
    public long getTotal(AggregateSelect select) throws HistoryTransactionException {
        // The select runs as an ordinary query, and aggregate then works from the returned rows.
        // The total is the first entry of the resulting map; for example, a map holding count=12
        // gives 12.
        Map<String, Object> aggregates = select.aggregate(entityManager.createQuery(select).execute().asList());
        if (aggregates.isEmpty()) {
            throw new HistoryTransactionException("The query has no count");
        }
        return ((Number) aggregates.values().iterator().next()).longValue();
    }

    @Override
    public ExecutionHistoryItem getHistoryItem(String id) throws HistoryTransactionException {
        List<ExecutionHistoryItem> items = listHistoryItems(entityManager.createStatementBuilder()
                .select(ExecutionHistoryItem.class).where(StatementBuilder.eq("id", id)));
        // Takes the first row when several share the id; no match gives null.
        return items.isEmpty() ? null : items.get(0);
    }
}
