/*
 * Base for events that carry one service's configuration, fixed at construction; subclasses tell
 * what happened to that service.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

/** An event about one service. */
public abstract class ServiceEvent extends SynchEvent {
    private final ServiceConfiguration service;

    protected ServiceEvent(ServiceConfiguration service) {
        this.service = service;
    }

    public ServiceConfiguration getService() {
        return service;
    }
}
