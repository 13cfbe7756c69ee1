/*
 * Walks a dotted path from an entity one part at a time, and supplies the equality and ordering
 * that query clauses and Select sorting share. read turns each part into a map lookup, a getter
 * call or a size, stopping at the first null. same and compare reconcile values of different
 * types, so 5 matches 5L, an enum matches its name and "9" sorts before "10".
 */
package com.pb.spectrum.api.persistence.query;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Reads a dotted property path ("type.type", "id.sidName", "reports.size()") from an entity
 * through its getters, and compares the values the query clauses meet.
 */
final class PropertyPath {

    private PropertyPath() {
    }

    static Object read(Object entity, String path) {
        Object value = entity;
        // The split takes a regex, hence the escaped dot; an empty part, as in "a..b", reaches
        // getter and fails on charAt.
        for (String part : path.split("\\.")) {
            // A null midway yields null rather than an exception, so "type.type" on an entity with
            // no type reads as null.
            if (value == null) {
                return null;
            }
            // size() is tested before the map case, so "reports.size()" on a map gives its entry
            // count, not the value under the key "size()".
            if ("size()".equals(part)) {
                value = size(value);
            } else if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(part);
            } else {
                value = getter(value, part);
            }
        }
        return value;
    }

    private static Object size(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).size();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value);
        }
        throw new IllegalArgumentException("No size for " + value.getClass().getName());
    }

    private static Object getter(Object bean, String name) {
        // For the part "sidName" this tries getSidName() and then isSidName(); getMethod finds
        // only public methods, inherited ones included.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                Method method = bean.getClass().getMethod(prefix + suffix);
                // Needed for a public getter declared on a non-public class, which reflection
                // would otherwise refuse to invoke.
                method.setAccessible(true);
                return method.invoke(bean);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + name + " of " + bean.getClass().getName(), e);
            }
        }
        throw new IllegalArgumentException("No property " + name + " on " + bean.getClass().getName());
    }

    /** True if the value is null or an empty collection, map or string. */
    static boolean isEmpty(Object value) {
        return value == null
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty())
                || (value instanceof CharSequence && ((CharSequence) value).length() == 0);
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Numbers go through compare, so Integer 5 matches Long 5 and 5 matches 5.0, which
        // equals() would reject.
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        // A code value (enum, or a stored value object) matches its name in any case.
        if (a instanceof Enum || b instanceof Enum
                || (a.getClass() != b.getClass() && (a instanceof String || b instanceof String))) {
            // For example, an enum constant ACTIVE matches the string "active".
            return a.toString().equalsIgnoreCase(b.toString());
        }
        return a.equals(b);
    }

    /** Orders numbers by value, dates by time, anything else comparable by its own order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort before everything: compare(null, 3) is -1 and compare(3, null) is 1.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Two integral boxes compare exactly as longs; any other mix, BigInteger and
            // BigDecimal included, goes through double, so 1 against 1.5 gives -1.
            if (isIntegral(a) && isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        // run numbers and other digit strings in number order ("9" before "10")
        if (a instanceof String && b instanceof String && ((String) a).matches("\\d+") && ((String) b).matches("\\d+")) {
            // Without this, "10" would sort before "9" by character; BigInteger keeps digit
            // strings of any length exact.
            return new java.math.BigInteger((String) a).compareTo(new java.math.BigInteger((String) b));
        }
        // Used only when b is of a's class or a subclass, so a Comparable is never handed a
        // foreign type and falls to the string order below.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
