/*
 * Serializable bean for one column: its name, JDBC name, platform type string, width, and key,
 * required and supported flags; it holds values only.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;

/**
 * A column of a table or view, with the platform type it maps to.
 */
public class JdbcField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Type strings for the temporal platform types, for comparing against the type field.
     */
    public static final String TYPE_DATE = "date";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_DATETIME = "datetime";

    private String name;
    private String jdbcName;
    /**
     * A platform type string, such as one of the TYPE_ constants above, not a java.sql.Types code.
     */
    private String type;
    private int width;
    private boolean primaryKey;
    private boolean required;
    /**
     * Defaults to false like the other flags, so a field counts as unsupported until set.
     */
    private boolean supported;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJdbcName() {
        return jdbcName;
    }

    public void setJdbcName(String jdbcName) {
        this.jdbcName = jdbcName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }
}
