/*
 * Signals that service configurations could not be listed, read, stored or removed.
 */
package com.pb.spectrum.platform.server.config.api.service;

/**
 * A checked exception; ServiceNotFoundConfigurationException extends it for a name that is not
 * stored.
 */
public class ServiceConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceConfigurationException(String message) {
        super(message);
    }

    public ServiceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceConfigurationException(Throwable cause) {
        super(cause);
    }
}
