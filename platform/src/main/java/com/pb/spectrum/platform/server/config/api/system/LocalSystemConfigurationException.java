package com.pb.spectrum.platform.server.config.api.system;

/**
 * The local file system settings could not be read.
 */
public class LocalSystemConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocalSystemConfigurationException(String message) {
        super(message);
    }

    public LocalSystemConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
