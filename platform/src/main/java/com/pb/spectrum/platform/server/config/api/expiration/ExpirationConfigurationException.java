/*
 * Checked exception that the expiry check declares; the two-argument form also keeps the
 * underlying cause for getCause.
 */
package com.pb.spectrum.platform.server.config.api.expiration;

public class ExpirationConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExpirationConfigurationException(String message) {
        super(message);
    }

    public ExpirationConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
