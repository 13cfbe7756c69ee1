/*
 * Checked exception thrown by ServiceGateway.process; it extends SpectrumException and offers
 * constructors for no arguments, a message, a cause, or both message and cause.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class ServiceGatewayException extends SpectrumException {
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
