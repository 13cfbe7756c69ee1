package com.pb.spectrum.api.persistence.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A query for entities of one class in one store: a clause, an order, and a window of results
 * (skip, then at most max; a max below 0 means no limit).
 */
public class Select {

    private final String storeName;
    private final Class<?> entityClass;
    private Clause clause;
    private final List<String> orderBy = new ArrayList<String>();
    private final List<Boolean> ascending = new ArrayList<Boolean>();
    private int skipResults;
    private int maxResults = -1;

    public Select(String storeName, Class<?> entityClass) {
        this.storeName = storeName;
        this.entityClass = entityClass;
    }

    public Select where(Clause clause) {
        this.clause = clause;
        return this;
    }

    public Select orderBy(String path) {
        return orderBy(path, true);
    }

    public Select orderBy(String path, boolean ascending) {
        this.orderBy.add(path);
        this.ascending.add(ascending);
        return this;
    }

    public void setSkipResults(int skipResults) {
        this.skipResults = skipResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public String getStoreName() {
        return storeName;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Clause getClause() {
        return clause;
    }

    public int getSkipResults() {
        return skipResults;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /** The entities of the collection that match the clause, in order, within the window. */
    public <T> List<T> apply(Collection<T> entities) {
        List<T> result = matching(entities);
        if (!orderBy.isEmpty()) {
            result.sort(new Comparator<T>() {
                public int compare(T a, T b) {
                    for (int i = 0; i < orderBy.size(); i++) {
                        int c = PropertyPath.compare(PropertyPath.read(a, orderBy.get(i)), PropertyPath.read(b, orderBy.get(i)));
                        if (c != 0) {
                            return ascending.get(i) ? c : -c;
                        }
                    }
                    return 0;
                }
            });
        }
        int from = Math.min(Math.max(skipResults, 0), result.size());
        int to = maxResults < 0 ? result.size() : (int) Math.min((long) from + maxResults, result.size());
        return new ArrayList<T>(result.subList(from, to));
    }

    /** The entities of the collection (of the entity class) that match the clause. */
    protected <T> List<T> matching(Collection<T> entities) {
        List<T> result = new ArrayList<T>();
        for (T entity : entities) {
            if ((entityClass == null || entityClass.isInstance(entity)) && (clause == null || clause.matches(entity))) {
                result.add(entity);
            }
        }
        return result;
    }
}
