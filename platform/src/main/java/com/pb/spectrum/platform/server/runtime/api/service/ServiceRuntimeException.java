/*
 * Unchecked exception for service runtime failures, mirroring RuntimeException's four constructors
 * so ServiceRuntimeProvider methods can declare it without forcing callers to catch it.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceRuntimeException() {
        super();
    }

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}
