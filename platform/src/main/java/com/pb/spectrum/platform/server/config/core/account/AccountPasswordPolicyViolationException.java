/*
 * Signals a password that is null or shorter than the policy minimum; account creation, update and
 * password change throw it.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountPasswordPolicyViolationException extends AccountConfigurationException {

    private static final long serialVersionUID = 1L;

    public AccountPasswordPolicyViolationException(String message) {
        super(message);
    }
}
