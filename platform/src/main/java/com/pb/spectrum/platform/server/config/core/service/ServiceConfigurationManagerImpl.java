/*
 * Keeps service configurations by name in an insertion-ordered map guarded by this object's
 * monitor, copying them both as they are stored and as they are read. addOrUpdateService stores
 * its copy under the lock, then, outside the lock, passes another copy to the runtime publisher
 * only when a configuration of that name was already stored, so a first-time add is not published.
 * When publishing fails, the new configuration stays stored and the failure comes back as
 * ServiceConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service configurations, kept in memory by service name. Readers get copies, so a changed
 * configuration counts only once it is passed to addOrUpdateService, which tells the service
 * runtime of each update of a stored one.
 */
public class ServiceConfigurationManagerImpl implements ServiceConfigurationManager {

    private final Map<String, ServiceConfiguration> services = new LinkedHashMap<String, ServiceConfiguration>();
    /**
     * Optional; while null, updates are stored without being published.
     */
    private ServiceRuntimePublisher serviceRuntimePublisher;

    public void setServiceRuntimePublisher(ServiceRuntimePublisher serviceRuntimePublisher) {
        this.serviceRuntimePublisher = serviceRuntimePublisher;
    }

    @Override
    public synchronized Collection<ServiceConfiguration> listServices() {
        List<ServiceConfiguration> result = new ArrayList<ServiceConfiguration>();
        for (ServiceConfiguration service : services.values()) {
            result.add(copy(service));
        }
        return result;
    }

    @Override
    public synchronized ServiceConfiguration getService(String serviceName) throws ServiceNotFoundConfigurationException {
        ServiceConfiguration service = services.get(serviceName);
        if (service == null) {
            throw new ServiceNotFoundConfigurationException(serviceName);
        }
        return copy(service);
    }

    @Override
    public void addOrUpdateService(ServiceConfiguration service) throws ServiceConfigurationException {
        ServiceConfiguration previous;
        // Only the map change holds the lock, so a slow publisher does not block readers or other
        // writers.
        synchronized (this) {
            // The caller's object is copied, so changing it afterwards does not change the stored
            // configuration.
            previous = services.put(service.getName(), copy(service));
        }
        if (previous != null && serviceRuntimePublisher != null) {
            try {
                serviceRuntimePublisher.serviceUpdated(copy(service));
            } catch (ServiceRuntimeException e) {
                throw new ServiceConfigurationException(e.getMessage(), e);
            }
        }
    }

    @Override
    public synchronized void removeService(String serviceName) {
        // An unknown name is ignored, and the runtime publisher is not called on removal.
        services.remove(serviceName);
    }

    private static ServiceConfiguration copy(ServiceConfiguration service) {
        ServiceConfiguration copy = new ServiceConfiguration();
        copy.setName(service.getName());
        copy.setServerId(service.getServerId());
        // The attributes map is copied, so changing a returned configuration's attributes leaves
        // the stored one alone. A null attributes map makes the HashMap constructor throw
        // NullPointerException.
        copy.setAttributes(new HashMap<String, String>(service.getAttributes()));
        return copy;
    }
}
