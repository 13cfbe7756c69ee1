/*
 * Builds the unfiltered fallback query: both methods select entityClass limited only by the
 * caller's clause, and ignore the operator and the query parameters. SelectBuilderFactory returns
 * it when no operator is given.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;

import javax.ws.rs.core.MultivaluedMap;

public class AllSelectBuilder extends SelectBuilder
{
    @Override
    public Select buildSelect(String operation, MultivaluedMap<String, String> queryParams, Clause clause)
      
    {
        // entityClass must already be set, normally by SelectBuilderFactory.start.
        return statementBuilder.select(entityClass).where(clause);
    }

    @Override
    public AggregateSelect buildAggregateSelect(String operator, MultivaluedMap<String, String> params, Clause clause)
      throws SpectrumLocalizedException
    {
        return statementBuilder.selectAggregate(entityClass).where(clause);
    }
}
