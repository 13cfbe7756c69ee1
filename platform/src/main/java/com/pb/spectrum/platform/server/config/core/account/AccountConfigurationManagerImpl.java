/*
 * Keeps user accounts in a concurrent map keyed by name and serves them both to account
 * administration and, as a UserDetailsService, to Spring Security sign-in. Reads go straight to
 * the map, while each change is synchronized so its check-then-write sequence cannot interleave
 * with another change. Every change first asks the ACL manager for the matching Platform.User
 * permission on the account name, then, where relevant, checks that the account exists and that
 * the password meets the length policy, and only then stores the account. The ACL manager must be
 * set before any change is called, since checkPermission dereferences it.
 */
package com.pb.spectrum.platform.server.config.core.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import com.g1.dcg.server.security.AccountPasswordPolicyEntity;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

/**
 * The server's user accounts, kept in memory. The first account, "admin" with the "admin" role,
 * gets its password from the server's setting. It also serves the accounts to sign-in. Adding,
 * changing and removing an account takes the current user's permission on it (Platform.User).
 */
public class AccountConfigurationManagerImpl implements AccountConfigurationManager, UserDetailsService {

    public static final String ADMIN = "admin";

    /**
     * Keyed by account name; a ConcurrentHashMap lets the unsynchronized readers (getAccounts,
     * getAccount, isRoleAssigned, loadUserByUsername) run alongside the synchronized writers.
     */
    private final Map<String, UserAccount> accounts = new ConcurrentHashMap<String, UserAccount>();
    /**
     * Replaced through the setter; checkPassword reads the minimum length from it on every call,
     * so a new policy applies from the next check on.
     */
    private AccountPasswordPolicyEntity accountPasswordPolicyEntity = new AccountPasswordPolicyEntity();
    private AclConfigurationManager aclConfigurationManager;

    /**
     * The password is stored as given, with no length or permission check. A repeat call replaces
     * the whole admin account, roles included.
     */
    public void setAdminPassword(String adminPassword) {
        // The role set is a mutable HashSet built from the singleton, so the admin account's roles
        // can be edited later.
        accounts.put(ADMIN, new UserAccount(ADMIN, adminPassword, "Administrator", null, true,
                new HashSet<String>(Collections.singleton(ADMIN))));
    }

    public void setAccountPasswordPolicyEntity(AccountPasswordPolicyEntity accountPasswordPolicyEntity) {
        this.accountPasswordPolicyEntity = accountPasswordPolicyEntity;
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager) {
        this.aclConfigurationManager = aclConfigurationManager;
    }

    public Collection<UserAccount> getAccounts() {
        // A snapshot list: later additions or removals do not show in it, though its elements are
        // the stored account objects themselves.
        return new ArrayList<UserAccount>(accounts.values());
    }

    public UserAccount getAccount(String name) throws AccountNotFoundException {
        UserAccount account = accounts.get(name);
        // updateAccount and changePassword also use this as their existence check and rely on this
        // exception.
        if (account == null) {
            throw new AccountNotFoundException("Account not found: " + name);
        }
        // a copy: a change counts once it is passed to updateAccount
        return new UserAccount(account.getName(), account.getPassword(), account.getDescription(), account.getEmailAddress(),
                account.isEnabled(), account.getRoles() == null ? null : new HashSet<String>(account.getRoles()));
    }

    public synchronized void addAccount(UserAccount account) throws AccountAlreadyExistsException,
            AccountPasswordPolicyViolationException {
        // Permission comes before the duplicate test, so a caller without CREATE gets
        // AccessDeniedException even for a name already taken.
        checkPermission(account.getName(), SpectrumPermission.CREATE.getMask());
        if (accounts.containsKey(account.getName())) {
            throw new AccountAlreadyExistsException("Account already exists: " + account.getName());
        }
        checkPassword(account.getPassword());
        // Stores the caller's object itself, not a copy.
        accounts.put(account.getName(), account);
    }

    public synchronized void updateAccount(UserAccount account) throws AccountNotFoundException,
            AccountPasswordPolicyViolationException {
        checkPermission(account.getName(), SpectrumPermission.WRITE.getMask());
        // Called only for its AccountNotFoundException; the returned copy is discarded.
        getAccount(account.getName());
        // Every update re-applies the policy, so the account passed in must carry a password
        // meeting the current minimum even if it is unchanged.
        checkPassword(account.getPassword());
        accounts.put(account.getName(), account);
    }

    public synchronized void removeAccount(String name) throws AccountNotFoundException {
        // The DELETE check happens before the lookup.
        checkPermission(name, SpectrumPermission.DELETE.getMask());
        if (accounts.remove(name) == null) {
            throw new AccountNotFoundException("Account not found: " + name);
        }
    }

    public synchronized void changePassword(String name, String password) throws AccountNotFoundException,
            AccountPasswordPolicyViolationException {
        checkPermission(name, SpectrumPermission.WRITE.getMask());
        // Works on the copy from getAccount and writes it back, so the stored account is replaced
        // rather than edited in place.
        UserAccount account = getAccount(name);
        checkPassword(password);
        account.setPassword(password);
        accounts.put(name, account);
    }

    public boolean isRoleAssigned(String role) {
        // Stops at the first holder; accounts whose roles are null are skipped.
        for (UserAccount account : accounts.values()) {
            if (account.getRoles() != null && account.getRoles().contains(role)) {
                return true;
            }
        }
        return false;
    }

    public UserDetails loadUserByUsername(String username) {
        UserAccount account = accounts.get(username);
        if (account == null) {
            // Spring's exception, not AccountNotFoundException, as the UserDetailsService contract
            // expects.
            throw new UsernameNotFoundException(username);
        }
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        if (account.getRoles() != null) {
            // Each role name becomes one authority unchanged; the ACL manager later reads these as
            // role names, where "admin" holds every permission.
            for (String role : account.getRoles()) {
                authorities.add(new SimpleGrantedAuthority(role));
            }
        }
        // The three constant flags mark the account as never expired, never locked and with
        // credentials never expired; only the enabled flag comes from the account.
        return new User(account.getName(), account.getPassword(), account.isEnabled(), true, true, true, authorities);
    }

    private void checkPermission(String name, int mask) {
        aclConfigurationManager.checkPermission(name, "Platform.User", mask);
    }

    private void checkPassword(String password) throws AccountPasswordPolicyViolationException {
        // A null password, or one shorter than the policy minimum, fails: with a minimum of 8,
        // "secret12" passes and "secret1" (7 characters) fails. No other rule is checked.
        if (password == null || password.length() < accountPasswordPolicyEntity.getPasswordPolicy().getMinLength()) {
            throw new AccountPasswordPolicyViolationException("The password does not meet the password policy");
        }
    }
}
