/*
 * Builds query clauses as small objects that read entity paths through PropertyPath each time they
 * are matched, leaving subclasses to bind select and selectAggregate to a store. and, or and
 * between nest clauses. eq and in test with PropertyPath.same, while the ordering clauses share
 * the private compare, which uses PropertyPath.compare.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.Arrays;

/**
 * Builds queries over the entities of a store. Paths name entity properties through their
 * getters ("type.type"); "x.size()" is the size of a collection property.
 */
public abstract class StatementBuilder {

    public abstract Select select(Class<?> entityClass);

    public abstract AggregateSelect selectAggregate(Class<?> entityClass);

    /**
     * Null members are skipped, and with no clauses left it matches every entity; or below, by
     * contrast, then matches none.
     */
    public static Clause and(final Clause... clauses) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                for (Clause clause : clauses) {
                    if (clause != null && !clause.matches(entity)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static Clause or(final Clause... clauses) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                for (Clause clause : clauses) {
                    if (clause != null && clause.matches(entity)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * The path is read from each entity and the value is a constant; on an enum-typed property
     * eq("type.type", "active") matches case-insensitively.
     */
    public static Clause eq(String path, Object value) {
        return eq(OperandBuilder.property(path), OperandBuilder.value(value));
    }

    public static Clause eq(final Operand left, final Operand right) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                return PropertyPath.same(left.evaluate(entity), right.evaluate(entity));
            }
        };
    }

    public static Clause gt(String path, Object value) {
        return gt(OperandBuilder.property(path), OperandBuilder.value(value));
    }

    public static Clause gt(Operand left, Operand right) {
        // A sign of 1 with orEqual false means strictly greater; gte below adds the equal case.
        return compare(left, right, 1, false);
    }

    public static Clause gte(String path, Object value) {
        return gte(OperandBuilder.property(path), OperandBuilder.value(value));
    }

    public static Clause gte(Operand left, Operand right) {
        return compare(left, right, 1, true);
    }

    public static Clause lt(String path, Object value) {
        return lt(OperandBuilder.property(path), OperandBuilder.value(value));
    }

    public static Clause lt(Operand left, Operand right) {
        return compare(left, right, -1, false);
    }

    public static Clause lte(String path, Object value) {
        return lte(OperandBuilder.property(path), OperandBuilder.value(value));
    }

    public static Clause lte(Operand left, Operand right) {
        return compare(left, right, -1, true);
    }

    /** Both bounds included. */
    public static Clause between(String path, Object from, Object to) {
        return between(OperandBuilder.property(path), OperandBuilder.value(from), OperandBuilder.value(to));
    }

    public static Clause between(Operand operand, Operand from, Operand to) {
        // Both bounds are included; the operand is evaluated twice per entity, once for each
        // bound.
        return and(gte(operand, from), lte(operand, to));
    }

    /**
     * With no values it matches nothing; a null property matches only a null candidate, and 1
     * matches 1L as in eq.
     */
    public static Clause in(final String path, final Object... values) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                Object value = PropertyPath.read(entity, path);
                for (Object candidate : Arrays.asList(values)) {
                    if (PropertyPath.same(value, candidate)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static Clause isNull(final String path) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                // A null anywhere along the path also counts, since read stops there; isNotNull is
                // the exact inverse.
                return PropertyPath.read(entity, path) == null;
            }
        };
    }

    public static Clause isNotNull(final String path) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                return PropertyPath.read(entity, path) != null;
            }
        };
    }

    /** The property is null or an empty collection. */
    public static Clause notExists(final String path) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                // Also true for an empty map or string; an empty array is not treated as empty.
                return PropertyPath.isEmpty(PropertyPath.read(entity, path));
            }
        };
    }

    private static Clause compare(final Operand left, final Operand right, final int sign, final boolean orEqual) {
        return new Clause() {
            @Override
            public boolean matches(Object entity) {
                Object a = left.evaluate(entity);
                Object b = right.evaluate(entity);
                // A null on either side fails every comparison, so lt("finished", d) skips
                // entities whose finished is null, even though sorting puts nulls first.
                if (a == null || b == null) {
                    return false;
                }
                // signum is needed because the string fallback returns character differences: "z"
                // against "a" gives 25, which would fail c == sign without it.
                int c = Integer.signum(PropertyPath.compare(a, b));
                return c == sign || (orEqual && c == 0);
            }
        };
    }
}
