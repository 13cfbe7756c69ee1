package com.g1.cdq.util;

import java.util.Properties;

import com.pb.spectrum.common.spring.PropertyParser;

/** Replaces ${name} references with values from properties; unknown names stay as written. */
public final class VariableSubstitution {

    private VariableSubstitution() {
    }

    public static String substitute(String text, Properties values) {
        return PropertyParser.parseValue(text, values != null ? values : new Properties());
    }

    /** Substitutes the references in every value of target, in place. */
    public static void substituteMapValues(Properties target, Properties values) {
        for (String name : target.stringPropertyNames()) {
            target.setProperty(name, substitute(target.getProperty(name), values));
        }
    }
}
