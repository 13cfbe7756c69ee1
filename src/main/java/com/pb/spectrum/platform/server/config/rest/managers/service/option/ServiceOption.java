/*
 * A plain holder pairing an option name with its value, both strings, read and written through
 * getters and setters.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service.option;

/**
 * An option of a service and its default value.
 */
public class ServiceOption {

    private String name;
    private String value;

    /**
     * Leaves name and value null until the setters fill them.
     */
    public ServiceOption() {
    }

    public ServiceOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
