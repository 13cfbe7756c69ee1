/*
 * Holds one listed entity: its id, display name, kind name and any further named properties.
 */
package com.pb.spectrum.platform.server.config.api.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One metadata entity as the entity browser lists it.
 */
public class EntityValue {

    private String id;
    private String name;
    private String type;
    /**
     * A LinkedHashMap keeps properties in insertion order, so they come back in the order they
     * were put in; a map passed to setProperties may not keep that order.
     */
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
