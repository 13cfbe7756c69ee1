/*
 * Carries a user account between the server's UserAccount and the web UI's JSON, along with the
 * roles that can be assigned. The converting constructor copies the account's fields except the
 * password, which stays null. It copies both role collections into new ones, so edits here do not
 * reach the account's collections. As a Securable it is identified by its name, with the fixed ACL
 * type "Platform.User". Jackson skips those two getters and ignores unknown JSON properties.
 */
package com.pb.spectrum.platform.server.config.rest.managers.account.webui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.Securable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A user account as the web UI reads and writes it, with the roles the server offers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebUserAccount extends Securable {

    private String name;
    private String password;
    private String description;
    private String emailAddress;
    private boolean enabled;
    private Set<String> roles;
    private Collection<String> availableRoles;

    public WebUserAccount() {
    }

    public WebUserAccount(UserAccount account, Collection<String> availableRoles) {
        this.name = account.getName();
        this.description = account.getDescription();
        this.emailAddress = account.getEmailAddress();
        this.enabled = account.isEnabled();
        // A null role collection becomes an empty set, and duplicate roles collapse.
        this.roles = account.getRoles() == null ? new HashSet<String>() : new HashSet<String>(account.getRoles());
        // A null collection becomes an empty list.
        this.availableRoles = availableRoles == null ? new ArrayList<String>() : new ArrayList<String>(availableRoles);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Only read from requests; never sent back. */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String getPassword() {
        return password;
    }

    /**
     * Only this setter or incoming JSON fills the password.
     */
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
        // Unlike the constructor, the setters store the given collection as is, and it may be
        // null.
        this.roles = roles;
    }

    public Collection<String> getAvailableRoles() {
        return availableRoles;
    }

    public void setAvailableRoles(Collection<String> availableRoles) {
        this.availableRoles = availableRoles;
    }

    @Override
    @JsonIgnore
    public Serializable getIdentifier() {
        // The identifier is the name, so a rename changes the identity this account is secured
        // under.
        return getName();
    }

    @Override
    @JsonIgnore
    public String getType() {
        return "Platform.User";
    }
}
