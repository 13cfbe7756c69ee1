/*
 * Defines the contract for query builders: each subclass turns an operator name, request
 * parameters and an existing clause into a Select or an AggregateSelect over entityClass. The
 * shared StatementBuilder and entityClass held here are used by every subclass.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.persistence.core.query.StatementBuilderImpl;

import javax.ws.rs.core.MultivaluedMap;

public abstract class SelectBuilder
{
    /**
     * Names of the query parameters that subclasses read their bounds from.
     */
    public static final String FROM = "from";
    public static final String TO = "to";

    /**
     * Each builder instance owns its own StatementBuilderImpl, created with "platform".
     */
    protected final StatementBuilder statementBuilder = new StatementBuilderImpl("platform");
    protected Class<?> entityClass;

    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public abstract Select buildSelect(String operator, MultivaluedMap<String, String> params, Clause clause)
      throws SpectrumLocalizedException;

    public abstract AggregateSelect buildAggregateSelect(String operator, MultivaluedMap<String, String> params, Clause clause)
      throws SpectrumLocalizedException; 
}
