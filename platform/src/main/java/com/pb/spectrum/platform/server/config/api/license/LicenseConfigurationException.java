/*
 * Checked exception with a message and, in the two-argument form, the cause that getCause returns.
 */
package com.pb.spectrum.platform.server.config.api.license;

public class LicenseConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseConfigurationException(String message) {
        super(message);
    }

    public LicenseConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
