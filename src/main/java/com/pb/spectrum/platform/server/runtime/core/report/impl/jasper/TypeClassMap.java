/*
 * Looks up the report field type name for a boxed Java class name, using a fixed table filled once
 * when the class loads.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps Java class names to report field type names.
 */
public class TypeClassMap {
    private static Map<String, String> classNameToType = new HashMap<String, String>();
    static {
        classNameToType.put(String.class.getName(), "string");
        classNameToType.put(Integer.class.getName(), "integer");
        classNameToType.put(Long.class.getName(), "long");
        classNameToType.put(Double.class.getName(), "double");
        classNameToType.put(Float.class.getName(), "float");
        classNameToType.put(Boolean.class.getName(), "boolean");
        classNameToType.put(BigDecimal.class.getName(), "bigdecimal");
    }

    /**
     * Expects the fully qualified name, so "java.lang.Integer" gives "integer"; any class outside
     * the table, including primitives such as "int", yields null.
     */
    public static String getType(String className) {
        assert className != null;
        return classNameToType.get(className);
    }
}
