/*
 * Describes one parameter of a report template: its name, description, value class name and
 * default value. All four are strings, held as given with no checks.
 */
package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

/** A parameter of a report template. */
public class ReportTemplateParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String desc;
    /**
     * A class name stored as text. Nothing here loads or checks the class, so an unknown name is
     * kept unchanged.
     */
    private String valueClassname;
    /**
     * Stored unevaluated. An empty string and null are kept as two distinct values.
     */
    private String defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getValueClassname() {
        return valueClassname;
    }

    public void setValueClassname(String valueClassname) {
        this.valueClassname = valueClassname;
    }

    /** The default value expression, as written in the template. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
