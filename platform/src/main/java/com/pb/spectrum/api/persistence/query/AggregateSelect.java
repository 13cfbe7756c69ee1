package com.pb.spectrum.api.persistence.query;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query that returns aggregates of the matching entities instead of the entities, each under
 * its alias.
 */
public class AggregateSelect extends Select {

    private final Map<String, String> aggregates = new LinkedHashMap<String, String>();

    public AggregateSelect(String storeName, Class<?> entityClass) {
        super(storeName, entityClass);
    }

    @Override
    public AggregateSelect where(Clause clause) {
        super.where(clause);
        return this;
    }

    /** Adds the number of matching entities under the alias. */
    public AggregateSelect count(String alias) {
        aggregates.put(alias, "count");
        return this;
    }

    /** The aggregates over the entities of the collection, by alias. */
    public Map<String, Object> aggregate(Collection<?> entities) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        long count = matching(entities).size();
        for (String alias : aggregates.keySet()) {
            result.put(alias, Long.valueOf(count));
        }
        return result;
    }
}
