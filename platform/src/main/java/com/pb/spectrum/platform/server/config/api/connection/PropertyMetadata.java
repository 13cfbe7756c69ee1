/*
 * Plain mutable bean of four strings with no checks, so any field may be null. The value is kept
 * as text whatever the type field names.
 */
package com.pb.spectrum.platform.server.config.api.connection;

/**
 * A configuration property of a resource connection type: name, type, default value and
 * description.
 */
public class PropertyMetadata {

    private String name;
    private String type;
    /**
     * Stored as a string whatever type says; no conversion or check against the type is done here.
     */
    private String value;
    private String description;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public PropertyMetadata() {
    }

    public PropertyMetadata(String name, String type, String value, String description) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
