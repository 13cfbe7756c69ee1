package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceGatewayException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceGatewayException() {
        super();
    }

    public ServiceGatewayException(String message) {
        super(message);
    }

    public ServiceGatewayException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceGatewayException(Throwable cause) {
        super(cause);
    }
}
