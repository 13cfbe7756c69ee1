/*
 * Filters execution history items by whether the collection named by fieldName is empty. Both
 * methods resolve the operator to a HasOperator and AND the caller's clause with a size test on
 * fieldName + ".size()". They always query ExecutionHistoryItem, never the entityClass set by the
 * factory, and they ignore the query parameters.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.HasOperator;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;

import javax.ws.rs.core.MultivaluedMap;

public class JobHasSelectBuilder extends SelectBuilder
{
    private String fieldName;

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @Override
    public Select buildSelect(String operator, MultivaluedMap<String, String> queryParams, Clause clause)
    {
        // An unknown name throws IllegalArgumentException; Has tests size > 0, and any other
        // constant falls through to size == 0.
        HasOperator hasOperator = HasOperator.valueOf(operator);
        if (hasOperator == HasOperator.Has) {
            // Example: with fieldName items and Has, the added condition is items.size() > 0, so
            // only items whose collection has at least one entry match.
            return statementBuilder.select(ExecutionHistoryItem.class).where(
                    StatementBuilder.and(clause,StatementBuilder.gt(fieldName+".size()", 0)));
        }
        else {
            return statementBuilder.select(ExecutionHistoryItem.class).where(
                    StatementBuilder.and(clause,StatementBuilder.eq(fieldName+".size()", 0)));
            
        }
    }

    @Override
    public AggregateSelect buildAggregateSelect(String operator, MultivaluedMap<String, String> queryParams, Clause clause)
      throws SpectrumLocalizedException
    {
        // Same branching as buildSelect, producing an aggregate select over the same entity.
        HasOperator hasOperator = HasOperator.valueOf(operator);
        if (hasOperator == HasOperator.Has) {
            return statementBuilder.selectAggregate(ExecutionHistoryItem.class).where(
                    StatementBuilder.and(clause,StatementBuilder.gt(fieldName+".size()", 0)));
        }
        else {
            return statementBuilder.selectAggregate(ExecutionHistoryItem.class).where(
                    StatementBuilder.and(clause,StatementBuilder.eq(fieldName+".size()", 0)));
            
        }
    }
}
