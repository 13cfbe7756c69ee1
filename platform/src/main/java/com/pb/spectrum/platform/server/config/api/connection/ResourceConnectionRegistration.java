/*
 * Mutable bean of one connection type's registration, filled through setters with no checks, so
 * any field may be null. The factory instance travels with it in memory but is left out of JSON
 * output, while connectionFactoryClass still names the factory there as a string. The property
 * list starts empty, and setProperties stores the given list as it is.
 */
package com.pb.spectrum.platform.server.config.api.connection;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;

/**
 * A resource connection type a CAR declares: its factory and its configuration properties.
 */
public class ResourceConnectionRegistration {

    private String connectionName;
    /**
     * Names the factory class as a string, separate from the factory instance held in the factory
     * field.
     */
    private String connectionFactoryClass;
    private DescriptionMetadata description;
    private String carConnectionName;
    private String securityType;
    private ResourceConnectionFactory factory;
    /**
     * Starts as an empty list, so getProperties returns non-null until setProperties is given
     * null. The getter hands out the live list, so a caller's changes alter this registration.
     */
    private List<PropertyMetadata> properties = new ArrayList<>();

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionFactoryClass() {
        return connectionFactoryClass;
    }

    public void setConnectionFactoryClass(String connectionFactoryClass) {
        this.connectionFactoryClass = connectionFactoryClass;
    }

    public DescriptionMetadata getDescription() {
        return description;
    }

    public void setDescription(DescriptionMetadata description) {
        this.description = description;
    }

    /** Name of the CAR that declared the connection type. */
    public String getCarConnectionName() {
        return carConnectionName;
    }

    public void setCarConnectionName(String carConnectionName) {
        this.carConnectionName = carConnectionName;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    /**
     * Jackson skips this property, so the factory object is not written when a registration is
     * serialized to JSON.
     */
    @JsonIgnore
    public ResourceConnectionFactory getFactory() {
        return factory;
    }

    public void setFactory(ResourceConnectionFactory factory) {
        this.factory = factory;
    }

    public List<PropertyMetadata> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyMetadata> properties) {
        this.properties = properties;
    }
}
