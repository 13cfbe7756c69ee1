package com.pb.spectrum.platform.server.config.core.account;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

import java.util.Collection;

/**
 * The user accounts of the server. Password policy breaches arrive as
 * AccountPasswordPolicyViolationException, unknown names as AccountNotFoundException and
 * duplicate names as AccountAlreadyExistsException.
 */
public interface AccountConfigurationManager {

    Collection<UserAccount> getAccounts() throws AccountConfigurationException;

    UserAccount getAccount(String name) throws AccountConfigurationException;

    void addAccount(UserAccount account) throws AccountConfigurationException;

    void updateAccount(UserAccount account) throws AccountConfigurationException;

    void removeAccount(String name) throws AccountConfigurationException;

    void changePassword(String name, String password) throws AccountConfigurationException;

    /** True if any account holds the role. */
    boolean isRoleAssigned(String role) throws AccountConfigurationException;
}
