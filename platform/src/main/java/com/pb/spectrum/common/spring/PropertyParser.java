package com.pb.spectrum.common.spring;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Resolves ${name} placeholders in property values.
 */
public final class PropertyParser {

    private PropertyParser() {
    }

    /**
     * Resolves the placeholders of a single value against the given properties; unknown
     * placeholders are left as they are.
     */
    public static String parseValue(String value, Properties props) {
        if (value == null) {
            return null;
        }
        return new PropertyPlaceholderHelper("${", "}", ":", true).replacePlaceholders(value, props);
    }

    /**
     * Resolves the placeholders of every value of props, looking names up first in props itself
     * and then in baseProps. With ignoreUnresolvable false an unknown name throws
     * IllegalArgumentException.
     */
    public static void parse(Properties props, Properties baseProps, boolean ignoreUnresolvable) {
        PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", ":", ignoreUnresolvable);
        PropertyPlaceholderHelper.PlaceholderResolver resolver = name -> {
            String v = props.getProperty(name);
            return v != null ? v : (baseProps != null ? baseProps.getProperty(name) : null);
        };
        for (String name : props.stringPropertyNames()) {
            props.setProperty(name, helper.replacePlaceholders(props.getProperty(name), resolver));
        }
    }
}
