package com.pb.spectrum.api.persistence.query;

/**
 * A value in a clause, worked out for each entity: a constant or a property of the entity.
 */
public abstract class Operand {

    public abstract Object evaluate(Object entity);
}
