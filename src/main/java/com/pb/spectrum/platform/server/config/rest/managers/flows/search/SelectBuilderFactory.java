/*
 * Maps operator keys to SelectBuilder instances, gives all of them one entity class, and uses an
 * AllSelectBuilder as the fallback.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.search;

import java.util.Map;

public class SelectBuilderFactory
{
    private Class<?> entityClass;
    private Map<String, SelectBuilder> clauseBuilders;
    private SelectBuilder defaultBuilder = new AllSelectBuilder();

    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public void setClauseBuilders(Map<String, SelectBuilder> clauseBuilders) {
        this.clauseBuilders = clauseBuilders;
    }

    /**
     * Call this after both setters and before find, because the builders have no entity class
     * until it runs.
     */
    public void start()
    {
        defaultBuilder.setEntityClass(entityClass);
        for (SelectBuilder selectBuilder : clauseBuilders.values()) {
            selectBuilder.setEntityClass(entityClass);
        }
    }

    public SelectBuilder find(String operator)
    {
        if (operator == null) {
            return defaultBuilder;
        }
        // An unregistered key yields null, not the default builder.
        return clauseBuilders.get(operator);
    }
}
