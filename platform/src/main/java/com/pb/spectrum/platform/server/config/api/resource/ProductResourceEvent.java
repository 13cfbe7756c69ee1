/*
 * Carries one change to a product resource configuration: what kind of change happened, and the
 * configuration it happened to. It is a serializable bean, so it can be built empty and filled in
 * through the setters.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;

/**
 * Tells the runtime that a product resource configuration was created, updated or deleted.
 */
public class ProductResourceEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What happened to the configuration. */
    public enum EventType {
        /**
         * Exactly three kinds. Code that switches on this enum must handle each one.
         */
        CREATE, UPDATE, DELETE
    }

    private EventType eventType;
    /**
     * Holds the whole configuration, including its identifier and properties, not only the
     * identifier.
     */
    private ProductResourceConfiguration configuration;

    public ProductResourceEvent() {
    }

    public ProductResourceEvent(EventType eventType, ProductResourceConfiguration configuration) {
        this.eventType = eventType;
        this.configuration = configuration;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public ProductResourceConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ProductResourceConfiguration configuration) {
        this.configuration = configuration;
    }
}
