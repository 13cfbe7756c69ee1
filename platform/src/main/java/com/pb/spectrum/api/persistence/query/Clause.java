package com.pb.spectrum.api.persistence.query;

/**
 * A condition of a query, tested on each entity.
 */
public abstract class Clause {

    public abstract boolean matches(Object entity);
}
