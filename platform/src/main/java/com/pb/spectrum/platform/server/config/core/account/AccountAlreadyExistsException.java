/*
 * An AccountConfigurationException subtype for an account that already exists, so callers can
 * catch this case on its own.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountAlreadyExistsException extends AccountConfigurationException {

    private static final long serialVersionUID = 1L;

    public AccountAlreadyExistsException(String message) {
        super(message);
    }
}
