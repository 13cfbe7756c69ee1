/*
 * Collects named parameters into a new mutable HashMap for localized messages. With no parameters
 * the map is empty. A repeated name keeps the value given last.
 */
package com.pb.spectrum.platform.server.config.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameter maps of localized error messages.
 */
public final class ParameterMapFactory {

    private ParameterMapFactory() {
    }

    public static Map<String, Object> create(Parameter... parameters) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Parameter parameter : parameters) {
            // The enclosing class can read the nested class's private fields directly.
            map.put(parameter.name, parameter.value);
        }
        return map;
    }

    /** One named message parameter. */
    public static class Parameter {
        private final String name;
        private final Object value;

        public Parameter(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
