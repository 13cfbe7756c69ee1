/*
 * Signals that product resource configuration could not be read or changed. It is a checked
 * exception, so callers of the provider must catch or declare it.
 */
package com.pb.spectrum.platform.server.config.api.resource;

/**
 * The product resource configuration could not be read or changed.
 */
public class ProductResourceConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductResourceConfigurationException(String message) {
        super(message);
    }

    public ProductResourceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message comes from the cause's toString, or is null when the cause is null.
     */
    public ProductResourceConfigurationException(Throwable cause) {
        super(cause);
    }
}
