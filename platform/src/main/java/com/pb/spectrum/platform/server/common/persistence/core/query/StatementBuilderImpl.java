/*
 * Ties every query it builds to one store: select and selectAggregate pass the fixed store name
 * and the entity class to the query's constructor.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/**
 * Builds queries over the entities of the named store.
 */
public class StatementBuilderImpl extends StatementBuilder {

    /**
     * Set once at construction, so each query from this builder names this store.
     */
    private final String storeName;

    public StatementBuilderImpl(String storeName) {
        this.storeName = storeName;
    }

    @Override
    public Select select(Class<?> entityClass) {
        return new Select(storeName, entityClass);
    }

    @Override
    public AggregateSelect selectAggregate(Class<?> entityClass) {
        return new AggregateSelect(storeName, entityClass);
    }
}
