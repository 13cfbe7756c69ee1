/*
 * Carries the ServiceConfiguration of a changed service. ServiceRouter handles it like a
 * registration and re-maps the service name to the server id now in the configuration.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

public class ServiceUpdateEvent extends ServiceEvent
{
    /**
     * Creates a new event instance.
     * Convenience constructor for creating impl instances of <code>ServiceEvent</code>.
     *
     * @param service - the event service.
     */
    public ServiceUpdateEvent(ServiceConfiguration service)
    {
        super(service);
    }
}
