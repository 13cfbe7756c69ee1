package com.g1.cdq.util.velocity;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges notification templates: each $name or ${name} reference is replaced by the value of that
 * parameter; a reference to a parameter that is absent stays as written (the quiet forms $!name
 * and $!{name} become empty), and a null value becomes an empty string.
 */
public class TemplateEngine {
    private static final Pattern REFERENCE = Pattern.compile("\\$!?\\{([A-Za-z_][A-Za-z0-9_]*)\\}|\\$!?([A-Za-z_][A-Za-z0-9_]*)");

    public TemplateEngine() throws TemplateException {
    }

    public String mergeTemplate(String template, Map parameters) throws TemplateException {
        if (template == null) {
            throw new TemplateException("No template given");
        }
        Matcher m = REFERENCE.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String replacement;
            if (parameters != null && parameters.containsKey(name)) {
                Object value = parameters.get(name);
                replacement = value == null ? "" : value.toString();
            } else {
                replacement = m.group().startsWith("$!") ? "" : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }
}
