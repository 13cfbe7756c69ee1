/*
 * Checked exception that adds no state: each constructor passes its message and cause unchanged to
 * Exception.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

public class ServiceExposureException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceExposureException() {
        super();
    }

    public ServiceExposureException(String message) {
        super(message);
    }

    public ServiceExposureException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceExposureException(Throwable cause) {
        super(cause);
    }
}
