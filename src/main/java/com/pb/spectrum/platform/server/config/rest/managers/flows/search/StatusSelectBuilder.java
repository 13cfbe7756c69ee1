/*
 * Filters entityClass by a status field read from the 'from' query parameter, ANDed with the
 * caller's clause. Both methods choose one of three conditions: a null check when the parameter is
 * absent, an OR over several FlowStatus names when it equals the text of completed, and an exact
 * match otherwise. Statuses are compared by their FlowStatus toString text. The operation argument
 * is ignored.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.FlowStatus;

import javax.ws.rs.core.MultivaluedMap;

public class StatusSelectBuilder extends SelectBuilder
{
    /**
     * Property that holds the status text; set it before building.
     */
    private String fieldName;

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @Override
    public Select buildSelect(String operation, MultivaluedMap<String, String> queryParams, Clause clause)
      
    {
        String value = queryParams.getFirst(FROM);

        // No 'from' means a search for rows whose status field is null.
        if (value == null)
        {
            return statementBuilder.select(entityClass).where(StatementBuilder.and(clause, StatementBuilder.isNull(fieldName)));
        }
        else if (value.equals(FlowStatus.completed.toString()))
        {
            // "completed" covers every finished state
            return statementBuilder.select(entityClass).where(StatementBuilder.and(clause,StatementBuilder.or(
                StatementBuilder.eq(fieldName, FlowStatus.succeeded.toString()),
                StatementBuilder.eq(fieldName, FlowStatus.cancelled.toString()),
                StatementBuilder.eq(fieldName, FlowStatus.failed.toString()),
                StatementBuilder.eq(fieldName, FlowStatus.completed.toString()))));
        }
        else
        {
            // Any other text, a known status or not, is matched exactly; for example from=failed
            // matches only failed rows.
            return statementBuilder.select(entityClass).where(StatementBuilder.and(clause,StatementBuilder.eq(fieldName, value)));
        }
    }

    @Override
    public AggregateSelect buildAggregateSelect(String operator, MultivaluedMap<String, String> queryParams, Clause clause)
      throws SpectrumLocalizedException
    {
        String value = queryParams.getFirst(FROM);

        // Same three branches as buildSelect, producing an aggregate select.
        if (value == null) {
            return statementBuilder.selectAggregate(entityClass).where(StatementBuilder.and(clause, StatementBuilder.isNull(fieldName)));
        }
        else if (value.equals(FlowStatus.completed.toString())) {
            // Example: from=completed counts rows whose status is succeeded, cancelled, failed or
            // completed.
            return statementBuilder.selectAggregate(entityClass).where(StatementBuilder.and(clause, StatementBuilder.or(
              StatementBuilder.eq(fieldName, FlowStatus.succeeded.toString()),
                                                                                           StatementBuilder.eq(fieldName, FlowStatus.cancelled.toString()),
                                                                                           StatementBuilder.eq(fieldName, FlowStatus.failed.toString()),
                                                                                           StatementBuilder.eq(fieldName, FlowStatus.completed.toString()))));
        }
        else {
            // Exact text match, as in buildSelect.
            return statementBuilder.selectAggregate(entityClass).where(StatementBuilder.and(clause, StatementBuilder.eq(fieldName, value)));
        }
    }
}
