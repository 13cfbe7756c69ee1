package com.pb.spectrum.platform.server.config.api.connection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.pb.spectrum.api.security.Securable;

/**
 * A configured resource connection: its name, the connection type it is made with and the
 * values of that type's properties.
 */
public class ResourceConnectionDefinition extends Securable {

    private String name;
    private String typeName;
    private Map<String, String> properties = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /** Connections are secured by type name and connection name. */
    @Override
    public Serializable getIdentifier() {
        return typeName + "/" + name;
    }

    @Override
    public String getType() {
        return "Platform.Resource Connection";
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
