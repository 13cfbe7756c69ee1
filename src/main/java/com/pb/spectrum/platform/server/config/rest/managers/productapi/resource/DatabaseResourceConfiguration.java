/*
 * Carries one database resource pool between the REST service and its JSON clients. Product,
 * module and name identify the pool, maxActive sets its connection limit and properties hold the
 * remaining settings. The properties map starts empty, so it is never null unless setProperties is
 * given null; maxActive starts at zero, which the service rejects as invalid.
 */
package com.pb.spectrum.platform.server.config.rest.managers.productapi.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * A database resource pool of a product module: its name, maximum active connections and
 * connection properties.
 */
public class DatabaseResourceConfiguration {

    private String product;
    private String module;
    private String name;
    private int maxActive;
    private Map<String, String> properties = new HashMap<>();

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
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
}
