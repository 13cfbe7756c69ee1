package com.pb.spectrum.platform.server.runtime.core.service;

public class ServiceNotFoundException extends Exception {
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
