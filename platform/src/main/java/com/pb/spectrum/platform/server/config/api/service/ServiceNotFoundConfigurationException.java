package com.pb.spectrum.platform.server.config.api.service;

/**
 * No service configuration is stored under the name asked for.
 */
public class ServiceNotFoundConfigurationException extends ServiceConfigurationException {

    private static final long serialVersionUID = 1L;

    public ServiceNotFoundConfigurationException(String serviceName) {
        super("Service not found: " + serviceName);
    }
}
