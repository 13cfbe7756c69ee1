/*
 * Carries one database resource of a product module between the REST layer and clients. It holds
 * the product and module codes with their display labels, the resource name, the maximum active
 * connections and a string-to-string property map. It is a Securable whose identifier is the name
 * alone and whose type string is built from the module label, and @JsonIgnore keeps both out of
 * the JSON form.
 */
package com.pb.spectrum.platform.server.config.rest.managers.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pb.spectrum.api.security.Securable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A database resource pool of a product module: its name, maximum active connections and
 * connection properties.
 */
public class DatabaseResourceConfiguration extends Securable {

    private String product;
    private String productLabel;
    private String module;
    private String moduleLabel;
    private String name;
    private int maxActive;
    /**
     * Starts as an empty map, so a configuration deserialized without properties still yields a
     * non-null map; only setProperties(null) can make it null.
     */
    private Map<String, String> properties = new HashMap<>();

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public void setProductLabel(String productLabel) {
        this.productLabel = productLabel;
    }

    public String getModuleLabel() {
        return moduleLabel;
    }

    public void setModuleLabel(String moduleLabel) {
        this.moduleLabel = moduleLabel;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    @JsonIgnore
    public Serializable getIdentifier() {
        return name;
    }

    @Override
    @JsonIgnore
    public String getType() {
        // A null moduleLabel is appended as the text null.
        return "DB Resource." + moduleLabel;
    }
}
