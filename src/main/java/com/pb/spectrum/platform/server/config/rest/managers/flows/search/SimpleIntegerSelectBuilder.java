/*
 * Matches an integer field against the 'from' query parameter, ANDed with the caller's clause; the
 * operation argument is ignored.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;

import javax.ws.rs.core.MultivaluedMap;

public class SimpleIntegerSelectBuilder extends SelectBuilder
{
    /**
     * Name of the integer property compared with the parsed 'from' value; set it before building.
     */
    private String fieldName;

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @Override
    public Select buildSelect(String operation, MultivaluedMap<String, String> queryParams, Clause clause)
       
    {
        String id = queryParams.getFirst("from");
        try {
            // Example: from="42" gives fieldName = 42. A missing 'from' also lands in the catch,
            // because Integer.valueOf(null) throws NumberFormatException.
            return statementBuilder.select(entityClass).where(StatementBuilder.and(clause,StatementBuilder.eq(fieldName, Integer.valueOf(id))));
        }
        catch (NumberFormatException e)
        {
            // Non-numeric id: match against -1 so nothing is found
            return statementBuilder.select(entityClass).where(StatementBuilder.and(clause,StatementBuilder.eq(fieldName, -1)));
        }
    }

    @Override
    public AggregateSelect buildAggregateSelect(String operator, MultivaluedMap<String, String> queryParams, Clause clause)
      throws SpectrumLocalizedException

    {
        String id = queryParams.getFirst("from");
        try {
            // Aggregate counterpart of buildSelect, with the same parsing of 'from'.
            return statementBuilder.selectAggregate(entityClass).where(StatementBuilder.and(clause,StatementBuilder.eq(fieldName, Integer.valueOf(id))));
        }
        catch (NumberFormatException e)
        {
            // Same fallback as buildSelect: a non-numeric or absent 'from' compares the field with
            // -1.
            return statementBuilder.selectAggregate(entityClass).where(StatementBuilder.and(clause,StatementBuilder.eq(fieldName, -1)));
        }

    }
}
