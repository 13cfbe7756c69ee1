package com.pb.spectrum.platform.server.config.api.connection;

import java.util.HashMap;
import java.util.Map;

/**
 * A configured resource connection: its name, the connection type it is made with and the
 * values of that type's properties.
 */
public class ResourceConnectionDefinition {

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

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
