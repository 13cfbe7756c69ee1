/*
 * Describes a registered connection type to clients: its name, description, security type and
 * property metadata. These are taken from a ResourceConnectionRegistration at construction, and
 * there are no setters.
 */
package com.pb.spectrum.platform.server.config.rest.managers.connection;

import com.pb.spectrum.platform.server.config.api.connection.DescriptionMetadata;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * What a client needs to define a connection of a type: its name, description, security type
 * and configuration properties.
 */
public class ResourceConnectionTypeDescription {

    private String connectionName;
    private DescriptionMetadata description;
    private String securityType;
    /**
     * Starts empty, so the no-argument constructor or a registration without properties gives an
     * empty list rather than null.
     */
    private List<PropertyMetadata> properties = new ArrayList<>();

    public ResourceConnectionTypeDescription() {
    }

    public ResourceConnectionTypeDescription(ResourceConnectionRegistration registration) {
        this.connectionName = registration.getConnectionName();
        this.description = registration.getDescription();
        this.securityType = registration.getSecurityType();
        if (registration.getProperties() != null) {
            // The copy keeps later changes to the registration's list from showing here. The
            // description object itself is shared.
            this.properties = new ArrayList<>(registration.getProperties());
        }
    }

    public String getConnectionName() {
        return connectionName;
    }

    public DescriptionMetadata getDescription() {
        return description;
    }

    public String getSecurityType() {
        return securityType;
    }

    public List<PropertyMetadata> getProperties() {
        return properties;
    }
}
