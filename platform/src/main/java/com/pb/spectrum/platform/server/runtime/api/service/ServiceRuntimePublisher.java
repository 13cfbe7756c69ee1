package com.pb.spectrum.platform.server.runtime.api.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

/** Tells the service runtime that a service's stored configuration changed or was removed. */
public interface ServiceRuntimePublisher {
    void serviceUpdated(ServiceConfiguration service) throws ServiceRuntimeException;

    void serviceRemoved(ServiceConfiguration service) throws ServiceRuntimeException;
}
