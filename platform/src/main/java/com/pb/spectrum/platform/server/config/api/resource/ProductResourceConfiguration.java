package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The stored configuration of a product resource: its identifier, its properties and the largest
 * number of instances that may be active at once.
 */
public class ProductResourceConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProductResourceIdentifier id;
    private Map<String, String> properties = new HashMap<>();
    private int maxActive;

    public ProductResourceConfiguration() {
    }

    public ProductResourceConfiguration(ProductResourceIdentifier id, Map<String, String> properties) {
        this.id = id;
        this.properties = new HashMap<>(properties);
    }

    public ProductResourceIdentifier getId() {
        return id;
    }

    public void setId(ProductResourceIdentifier id) {
        this.id = id;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    /** The properties as a Properties object; null values are left out. */
    @JsonIgnore
    public Properties getAsProperties() {
        Properties props = new Properties();
        if (properties != null) {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    props.setProperty(e.getKey(), e.getValue());
                }
            }
        }
        return props;
    }
}
