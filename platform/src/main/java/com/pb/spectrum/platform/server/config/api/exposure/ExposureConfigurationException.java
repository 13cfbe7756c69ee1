/*
 * Checked exception that ExposureConfigurationProvider's lookups declare; its four constructors
 * mirror Exception's, so a message, a cause, both or neither may be given.
 */
package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposureConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExposureConfigurationException() {
        super();
    }

    public ExposureConfigurationException(String message) {
        super(message);
    }

    public ExposureConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExposureConfigurationException(Throwable cause) {
        super(cause);
    }
}
