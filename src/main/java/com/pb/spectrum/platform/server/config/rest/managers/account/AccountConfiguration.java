/*
 * Exposes user account management over JAX-RS: checking the caller's identity, setting and
 * clearing a session cookie, reading and editing an account's email, description, enabled flag,
 * password and roles, and toggling authorization. Account reads and writes go to the injected
 * AccountConfigurationManager. The AclConfigurationManager supplies the valid role names through
 * getAvailableRoles and holds the authorization flag. Both managers and the password policy entity
 * must be set before requests arrive. Each method turns manager exceptions into HTTP statuses,
 * either by returning a Response with that status or by throwing WebApplicationException.
 */
package com.pb.spectrum.platform.server.config.rest.managers.account;

import com.g1.dcg.server.security.AccountPasswordPolicyEntity;
import com.g1.dcg.server.security.AuthenticationException;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.account.AccountAlreadyExistsException;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.account.AccountNotFoundException;
import com.pb.spectrum.platform.server.config.core.account.AccountPasswordPolicyViolationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.managers.account.webui.WebUserAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;

public class AccountConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AccountConfiguration.class);

    /**
     * Header whose value authenticate echoes back as the token, and whose name it reports so the
     * client knows where to send it.
     */
    public static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Cookie name written by login and overwritten with an expired value by logout; both use
     * Path=/ so the second replaces the first.
     */
    private static final String LOGIN_SESSION_KEY = "pb.spectrum.sessionKey";

    private AccountConfigurationManager accountConfigurationManager;
    private AclConfigurationManager aclConfigurationManager;
    /**
     * Read only after a password policy violation, to report the minimum length when the rejected
     * password is too short.
     */
    private AccountPasswordPolicyEntity accountPasswordPolicyEntity;

    public void setAccountConfigurationManager(AccountConfigurationManager accountConfigurationManager) {

        this.accountConfigurationManager = accountConfigurationManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager) {

        this.aclConfigurationManager = aclConfigurationManager;
    }

    public void setAccountPasswordPolicyEntity(AccountPasswordPolicyEntity accountPasswordPolicyEntity) {
        this.accountPasswordPolicyEntity = accountPasswordPolicyEntity;
    }

    /**
     * Resolves the user the security layer has already authenticated; if SecurityHelper reports no
     * logged-in name, the call fails with 401 before any lookup. The result carries the account's
     * stored name, the header name and the raw Authorization header value, which is null when the
     * request has no such header. An AuthenticationException also becomes 401, while account
     * lookup failures are logged and become 500.
     */
    public User authenticate(@Context HttpHeaders httpHeaders) {
        try {
            String username = SecurityHelper.getLoggedInUsername();
            if (username == null) throw
                    new WebApplicationException(Response.Status.UNAUTHORIZED);

            // Goes through getAccount, the SystemMethod-annotated wrapper, instead of calling the
            // manager directly.
            UserAccount user = getAccount(username);

            User result = new User();
            result.setUsername(user.getName());
            result.setHeaderName(AUTHORIZATION_HEADER);

            String token = httpHeaders.getHeaderString(AUTHORIZATION_HEADER);
            result.setToken(token);

            return result;
        } catch (AuthenticationException e) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        } catch (AccountConfigurationException e) {
            log.error("Error authenticate", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Succeeds only for a request the security layer has already authenticated; the response just
     * sets a session cookie holding a new random UUID on each call.
     */
    public Response login(@HeaderParam(AUTHORIZATION_HEADER) String authHeader) {
        try {
            String username = SecurityHelper.getLoggedInUsername();
            if (username == null) {
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            }

            // Just create the session cookie on success
            Response response = Response.
                    ok().
                    header("Set-Cookie", LOGIN_SESSION_KEY + "=" + UUID.randomUUID() + "; Path=/;").
                    build();
            return response;
        } catch (AuthenticationException e) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error login", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Replaces the session cookie with the value deleted and an expiry in the past, which makes
     * the browser discard it.
     */
    public Response logout() {
        try {
            return Response.ok().
                    header("Set-Cookie", LOGIN_SESSION_KEY + "=deleted; " +
                            "Expires=Thu, 01-Jan-1970 00:00:01 GMT; " +
                            "Path=/; ").build();
        } catch (Exception e) {
            log.error("Error logout", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns the manager's accounts as they are; a failure becomes 500 with the exception message
     * as a text/plain body, the same mapping most methods below use.
     */
    public Collection<UserAccount> listUsers() {
        try {
            return this.accountConfigurationManager.getAccounts();
        } catch (AccountConfigurationException e) {
            log.error("Error listUsers", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Reads one field of the stored account; these getters map every AccountConfigurationException
     * to 500 and have no separate not-found status.
     */
    public String getUserEmail(@PathParam("username") String username) {
        try {
            UserAccount userAccount = accountConfigurationManager.getAccount(username);
            return userAccount.getEmailAddress();
        } catch (AccountConfigurationException e) {
            log.error("Error getUserEmail", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    public String getUserDescription(@PathParam("username") String username) {
        try {
            UserAccount userAccount = accountConfigurationManager.getAccount(username);
            return userAccount.getDescription();
        } catch (AccountConfigurationException e) {
            log.error("Error getUserDescription", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    public boolean isUserEnabled(@PathParam("username") String username) {
        try {
            UserAccount userAccount = accountConfigurationManager.getAccount(username);
            return userAccount.isEnabled();
        } catch (AccountConfigurationException e) {
            log.error("Error isUserEnabled", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Rejects the account with 400 before storing anything if any requested role is not among the
     * names from getAvailableRoles; a null role set skips the check. An existing account maps to
     * 409. A password policy violation maps to 406, whose body is the configured minimum length
     * only when the password is shorter than it: with a minimum of 8, the password abc yields 406
     * with body 8, while a long password breaking another rule yields an empty 406.
     */
    public Response createUser(UserAccount userAccount) {
        try {
            Set<String> roles = userAccount.getRoles();
            // Fetched once per call, so the role check sees the SIDs the ACL manager lists at that
            // moment.
            Collection<String> availableRoles = getAvailableRoles();

            if (roles != null) {
                for (String role : roles) {
                    if (!availableRoles.contains(role)) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                }
                accountConfigurationManager.addAccount(userAccount);
            } else {
                accountConfigurationManager.addAccount(userAccount);
            }
            return Response.ok().build();
        } catch (AccountAlreadyExistsException e) {
            return Response.status(Response.Status.CONFLICT).build();
        } catch (AccountPasswordPolicyViolationException e) {
            if (userAccount.getPassword().length() < accountPasswordPolicyEntity.getPasswordPolicy().getMinLength()) {
                return Response.status(Response.Status.NOT_ACCEPTABLE).entity(Integer.toString(accountPasswordPolicyEntity.getPasswordPolicy().getMinLength())).build();
            }
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        } catch (AccountConfigurationException e) {
            log.error("Error createUser", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * A manager failure becomes a WebApplicationException built from the message only, which
     * JAX-RS answers with 500; an AccessDeniedException raised during removal becomes 403 with its
     * message.
     */
    public Response deleteUser(@PathParam("username") String username) {
        try {
            accountConfigurationManager.removeAccount(username);
            return Response.ok().build();
        } catch (AccountConfigurationException e) {
            log.error("Error deleteUser", e);
            throw new WebApplicationException(e.getMessage());
        } catch (AccessDeniedException e) {
            log.error("Error deleteUser", e);
            throw new WebApplicationException(e.getMessage(), Response.Status.FORBIDDEN);
        }
    }

    /**
     * Loads the stored account first, so a missing user yields 404 before any validation. An empty
     * or null password in the request means keep the current one, so the stored password is copied
     * in before the update. Role validation and the 406 handling match createUser.
     */
    public Response updateUser(@PathParam("username") String username, UserAccount userAccount) {
        try {
            UserAccount oldUserAccount = accountConfigurationManager.getAccount(username);
            //password value will be empty if user does not change password value
            if (StringUtils.isEmpty(userAccount.getPassword())) {
                // Without this copy the update would carry the empty password from the request.
                userAccount.setPassword(oldUserAccount.getPassword());
            }

            Set<String> roles = userAccount.getRoles();
            Collection<String> availableRoles = getAvailableRoles();

            if (roles != null) {
                for (String role : roles) {
                    if (!availableRoles.contains(role)) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                }
                accountConfigurationManager.updateAccount(userAccount);
            } else {
                accountConfigurationManager.updateAccount(userAccount);
            }
            return Response.ok().build();
        } catch (AccountNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (AccountPasswordPolicyViolationException e) {
            if (userAccount.getPassword().length() < accountPasswordPolicyEntity.getPasswordPolicy().getMinLength()) {
                return Response.status(Response.Status.NOT_ACCEPTABLE).entity(Integer.toString(accountPasswordPolicyEntity.getPasswordPolicy().getMinLength())).build();
            }
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        } catch (AccountConfigurationException e) {
            log.error("Error updateUser", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * A missing user maps to 404 inside the inner try; a policy violation is reported as in
     * createUser, comparing the length of the submitted password.
     */
    public Response setUserPassword(@PathParam("username") String username, String password) {
        try {
            try {
                accountConfigurationManager.changePassword(username, password);
            } catch (AccountNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.ok().build();
        } catch (AccountPasswordPolicyViolationException e) {
            if (password.length() < accountPasswordPolicyEntity.getPasswordPolicy().getMinLength()) {
                return Response.status(Response.Status.NOT_ACCEPTABLE).entity(Integer.toString(accountPasswordPolicyEntity.getPasswordPolicy().getMinLength())).build();
            }
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        } catch (AccountConfigurationException e) {
            log.error("Error setUserPassword", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Writes back only when the value differs from the stored email, so an unchanged value causes
     * no update call; a missing user yields 404.
     */
    public Response setUserEmail(@PathParam("username") String username, String email) {
        try {
            UserAccount userAccount;
            try {
                userAccount = accountConfigurationManager.getAccount(username);
            } catch (AccountNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            if (!email.equals(userAccount.getEmailAddress())) {
                userAccount.setEmailAddress(email);
                accountConfigurationManager.updateAccount(userAccount);
            }
            return Response.ok().build();
        } catch (AccountConfigurationException e) {
            log.error("Error setUserEmail", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Same pattern as setUserEmail, applied to the description field.
     */
    public Response setUserDescription(@PathParam("username") String username, String desc) {
        try {
            UserAccount userAccount;
            try {
                userAccount = accountConfigurationManager.getAccount(username);
            } catch (AccountNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            if (!desc.equals(userAccount.getDescription())) {
                userAccount.setDescription(desc);
                accountConfigurationManager.updateAccount(userAccount);
            }
            return Response.ok().build();
        } catch (AccountConfigurationException e) {
            log.error("Error setUserDescription", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Same pattern for the enabled flag; the comparison is on the primitive boolean.
     */
    public Response setUserEnabled(@PathParam("username") String username, boolean enabled) {
        try {
            UserAccount userAccount;
            try {
                userAccount = accountConfigurationManager.getAccount(username);
            } catch (AccountNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            if (userAccount.isEnabled() != enabled) {
                userAccount.setEnabled(enabled);
                accountConfigurationManager.updateAccount(userAccount);
            }
            return Response.ok().build();
        } catch (AccountConfigurationException e) {
            log.error("Error setUserEnabled", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Adds each comma-separated name in newRoles to the account's roles, creating the set if the
     * account has none. Names are matched exactly, without trimming, so "admin, user" splits into
     * admin and a name with a leading space. The first unknown name returns 400 before
     * updateAccount runs: with admin,bogus, admin is added to the in-memory set but nothing is
     * saved.
     */
    public Response grantUserRole(@PathParam("username") String username, String newRoles) {
        try {
            UserAccount userAccount = accountConfigurationManager.getAccount(username);

            Collection<String> availableRoles = getAvailableRoles();

            Set<String> roles = userAccount.getRoles();

            if (roles == null) {
                roles = new HashSet<String>();
                userAccount.setRoles(roles);
            }
            String[] newRoleList = newRoles.split(",");
            if (newRoleList != null && newRoleList.length > 0) {
                for (String newRole : newRoleList) {
                    if (!availableRoles.contains(newRole)) return Response.status(Response.Status.BAD_REQUEST).build();
                    roles.add(newRole);
                }
            }

            this.accountConfigurationManager.updateAccount(userAccount);
            return Response.ok().build();
        } catch (AccountConfigurationException e) {
            log.error("Error grantUserRole", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Removes each comma-separated name from the account's roles. A name is rejected with 400 only
     * if it is neither an available role nor currently held. So a held role that the ACL manager
     * no longer lists can still be revoked, and an available role the user lacks is accepted and
     * simply not found by remove. All names are checked before any is removed. If the account has
     * no role set, nothing is removed but updateAccount still runs.
     */
    public Response revokeUserRole(@PathParam("username") String username, @PathParam("role") String deleteRoles) {
        try {
            UserAccount userAccount;
            try {
                userAccount = accountConfigurationManager.getAccount(username);
            } catch (AccountNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            Set<String> existRoles = userAccount.getRoles();
            String[] deleteRoleList = deleteRoles.split(",");
            Collection<String> availableRoles = getAvailableRoles();
            if (existRoles != null && deleteRoleList != null && deleteRoleList.length > 0) {
                for (String deleteRole : deleteRoleList) {
                    if (!availableRoles.contains(deleteRole) && !existRoles.contains(deleteRole)) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                }

                for (String deleteRole : deleteRoleList) {
                    existRoles.remove(deleteRole);
                }

            }
            this.accountConfigurationManager.updateAccount(userAccount);
            return Response.ok().build();
        } catch (AccountConfigurationException e) {
            log.error("Error revokeUserRole", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Pairs the stored account with every available role name in one WebUserAccount.
     */
    public WebUserAccount getUser(@PathParam("username") String username) {
        try {
            UserAccount userAccount = accountConfigurationManager.getAccount(username);
            Collection<String> roles = getAvailableRoles();

            return new WebUserAccount(userAccount, roles);
        } catch (AccountConfigurationException e) {
            log.error("Error getUser", e);
            throw new WebApplicationException(e, Response.serverError().
                    entity(e.getMessage()).
                    type("text/plain").
                    build());
        }
    }

    /**
     * Any exception from the ACL manager is logged and rethrown as a message-only
     * WebApplicationException, which JAX-RS answers with 500.
     */
    public Boolean getAuthorizationEnabled() {
        try {
            return this.aclConfigurationManager.getAuthorizationEnabled();
        } catch (Exception e) {
            log.error("Error getAuthorizationEnabled", e);
            throw new WebApplicationException(e.getMessage());
        }
    }

    /**
     * Same error handling as the getter above.
     */
    public void setAuthorizationEnabled(Boolean param) {
        try {
            this.aclConfigurationManager.setAuthorizationEnabled(param);
        } catch (Exception e) {
            log.error("Error setAuthorizationEnabled", e);
            throw new WebApplicationException(e.getMessage());
        }
    }

    /**
     * Used by authenticate; the only account lookup here that carries the SystemMethod annotation.
     */
    @SystemMethod
    private UserAccount getAccount(String name) throws AccountConfigurationException {
        return accountConfigurationManager.getAccount(name);
    }

    /**
     * Returns list of all available account roles declared by application
     */
    private Collection<String> getAvailableRoles() {
        // Role names are the SID names listed by the ACL manager; the list is rebuilt on every
        // call and checked with a linear contains.
        Collection<SidDescriptor> descriptors = aclConfigurationManager.listSids(false);
        Collection<String> roles = new ArrayList<String>();

        for (SidDescriptor descriptor : descriptors) {
            roles.add(descriptor.getId().getSidName());
        }

        return roles;
    }
}
