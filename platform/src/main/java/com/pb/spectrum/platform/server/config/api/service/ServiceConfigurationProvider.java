/*
 * Reads and changes stored service configurations by service name.
 */
package com.pb.spectrum.platform.server.config.api.service;

import java.util.Collection;

/**
 * The stored service configurations, by service name.
 */
public interface ServiceConfigurationProvider {

    Collection<ServiceConfiguration> listServices() throws ServiceConfigurationException;

    /**
     * Throws the not-found subclass, so callers can tell an unknown name apart from other
     * failures.
     */
    ServiceConfiguration getService(String serviceName) throws ServiceNotFoundConfigurationException;

    void addOrUpdateService(ServiceConfiguration service) throws ServiceConfigurationException;

    void removeService(String serviceName) throws ServiceConfigurationException;
}
