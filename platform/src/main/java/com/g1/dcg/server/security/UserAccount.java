/*
 * Serializable bean for one account, with plain getters and setters. No value is checked or copied
 * when it is set or returned. Made with the no-argument constructor, an account starts enabled
 * with an empty role set.
 */
package com.g1.dcg.server.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** A user account: name, password, description, mail address, enabled flag and roles. */
public class UserAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String password;
    private String description;
    private String emailAddress;
    /**
     * True applies only to the no-argument constructor; the full constructor stores the flag it is
     * given.
     */
    private boolean enabled = true;
    /**
     * A set keeps each role name once.
     */
    private Set<String> roles = new HashSet<String>();

    public UserAccount() {
    }

    public UserAccount(String name, String password, String description, String emailAddress, boolean enabled,
            Set<String> roles) {
        this.name = name;
        this.password = password;
        this.description = description;
        this.emailAddress = emailAddress;
        this.enabled = enabled;
        // The caller's set itself is stored, null included, so later changes to that set show in
        // this account.
        this.roles = roles;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    @Override
    public String toString() {
        // Password, description and e-mail address are left out, so printing an account shows only
        // its name, roles and enabled flag.
        return "UserAccount[" + name + ", roles=" + roles + ", enabled=" + enabled + "]";
    }
}
