/*
 * Restricts entityClass to rows whose dotted path type.type equals the 'from' query parameter,
 * ANDed with the caller's clause; the operation argument is ignored.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;

import javax.ws.rs.core.MultivaluedMap;

public class TypeSelectBuilder extends SelectBuilder
{
    /**
     * Same parameter name as SelectBuilder.FROM.
     */
    public static final String PARAM_TYPE = "from";

    @Override
    public Select buildSelect(String operation, MultivaluedMap<String, String> queryParams, Clause clause)  
    {
        String typeParam = queryParams.getFirst(PARAM_TYPE);
        if (typeParam != null) {
            return statementBuilder.select(entityClass).where(StatementBuilder.and(getTypeClause(typeParam), clause));
        }
        // Without a 'from' value no query is built and null is returned, so callers must check for
        // null.
        return null;
    }

    @Override
    public AggregateSelect buildAggregateSelect(String operator, MultivaluedMap<String, String> queryParams, Clause clause)
      throws SpectrumLocalizedException
    {
        String typeParam = queryParams.getFirst(PARAM_TYPE);
        if (typeParam != null) {
            return statementBuilder.selectAggregate(entityClass).where(StatementBuilder.and(getTypeClause(typeParam), clause));
        }
        // The aggregate form returns null under the same condition.
        return null;

    }

    /**
     * Plain equality on the type.type path, which both build methods place before the caller's
     * clause in the AND.
     */
    private Clause getTypeClause(String historyType)
    {
        return StatementBuilder.eq("type.type", historyType);
    }
}
