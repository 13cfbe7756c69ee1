/*
 * Checked exception for account operations, made from a message, a cause or both, each passed
 * straight to Exception's matching constructor.
 */
package com.pb.spectrum.platform.server.config.api.account;

/**
 * Failure reading or changing user accounts.
 */
public class AccountConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccountConfigurationException(String message) {
        super(message);
    }

    public AccountConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Throwable takes the message from the cause's toString, or leaves it null
     * when the cause is null.
     */
    public AccountConfigurationException(Throwable cause) {
        super(cause);
    }
}
