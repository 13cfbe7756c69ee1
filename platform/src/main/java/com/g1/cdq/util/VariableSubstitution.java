package com.g1.cdq.util;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replaces ${name} references with values from properties; unknown names stay as written. */
public final class VariableSubstitution {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private VariableSubstitution() {
    }

    public static String substitute(String text, Properties values) {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = values == null ? null : values.getProperty(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Substitutes the references in every value of target, in place. */
    public static void substituteMapValues(Properties target, Properties values) {
        for (String name : target.stringPropertyNames()) {
            target.setProperty(name, substitute(target.getProperty(name), values));
        }
    }
}
