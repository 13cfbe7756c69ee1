/*
 * A narrower ExposureConfigurationException, so any catch of the parent type also catches it; each
 * constructor passes its arguments straight to the parent's matching constructor.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposedEntityNotFoundException extends ExposureConfigurationException {
    private static final long serialVersionUID = 1L;

    public ExposedEntityNotFoundException() {
        super();
    }

    public ExposedEntityNotFoundException(String message) {
        super(message);
    }

    public ExposedEntityNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExposedEntityNotFoundException(Throwable cause) {
        super(cause);
    }
}
