package com.pb.spectrum.api.persistence.query;

/**
 * Makes the operands of clauses.
 */
public final class OperandBuilder {

    private OperandBuilder() {
    }

    /** A constant. */
    public static Operand value(final Object value) {
        return new Operand() {
            @Override
            public Object evaluate(Object entity) {
                return value;
            }
        };
    }

    /** The value of a property path of the entity. */
    public static Operand property(final String path) {
        return new Operand() {
            @Override
            public Object evaluate(Object entity) {
                return PropertyPath.read(entity, path);
            }
        };
    }
}
