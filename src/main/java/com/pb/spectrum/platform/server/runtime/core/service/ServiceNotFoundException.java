/*
 * Extends ServiceRuntimeException, so a handler catching that type also receives a failed name
 * lookup; its four constructors pass message and cause straight through and add no state.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;

/** No service (or service pool) has the requested name. */
public class ServiceNotFoundException extends ServiceRuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException() {
        super();
    }

    public ServiceNotFoundException(String message) {
        super(message);
    }

    public ServiceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceNotFoundException(Throwable cause) {
        super(cause);
    }
}
