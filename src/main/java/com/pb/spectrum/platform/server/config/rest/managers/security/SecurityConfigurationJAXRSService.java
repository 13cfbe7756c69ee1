/*
 * Exposes security administration over REST under the /security path: login and logout, user
 * accounts, roles and permissions, directory mounts, per-entity permission overrides and web
 * tokens. Each endpoint forwards its path, header or body values to one of five collaborators that
 * are set through the setters below, so every setter must run before requests arrive or the call
 * dereferences null. Endpoints that return accounts or role descriptors pass the result through
 * securableUtil.setPermissions before returning it. The override listings combine two
 * collaborators, filtering accounts or roles against the override set from roleConfiguration. No
 * other state is held besides these injected collaborators.
 */
package com.pb.spectrum.platform.server.config.rest.managers.security;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.managers.access.AclEntityTypeGroup;
import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.web.token.TokenManager;
import com.g1.dcg.server.security.web.token.TokenMetadata;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.config.core.acl.ControlledEntity;
import com.pb.spectrum.platform.server.config.rest.managers.SecurableUtil;
import com.pb.spectrum.platform.server.config.rest.managers.account.AccountConfiguration;
import com.pb.spectrum.platform.server.config.rest.managers.account.Permission;
import com.pb.spectrum.platform.server.config.rest.managers.account.RoleConfiguration;
import com.pb.spectrum.platform.server.config.rest.managers.account.User;
import com.pb.spectrum.platform.server.config.rest.managers.account.webui.WebAclEntityTypePermissions;
import com.pb.spectrum.platform.server.config.rest.managers.account.webui.WebEntityOverride;
import com.pb.spectrum.platform.server.config.rest.managers.account.webui.WebUserAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/security")
@Manager
public class SecurityConfigurationJAXRSService {

    /**
     * Collaborators stay null until their setter is called; no endpoint checks them for null
     * before use.
     */
    private AccountConfiguration accountConfiguration;
    private RoleConfiguration roleConfiguration;
    private DirectoryAccessConfiguration directoryAccessConfiguration;
    private TokenManager tokenManager;
    /**
     * Fills in permissions on outgoing accounts and role descriptors, taking either one object or
     * a whole collection.
     */
    private SecurableUtil securableUtil;

    public void setAccountConfiguration(AccountConfiguration accountConfiguration) {
        this.accountConfiguration = accountConfiguration;
    }

    public void setRoleConfiguration(RoleConfiguration roleConfiguration) {
        this.roleConfiguration = roleConfiguration;
    }

    public void setDirectoryAccessConfiguration(DirectoryAccessConfiguration directoryAccessConfiguration) {
        this.directoryAccessConfiguration = directoryAccessConfiguration;
    }

    public void setTokenManager(TokenManager mgr){
        this.tokenManager = mgr;
    }

    public void setSecurableUtil(SecurableUtil util) {
        this.securableUtil = util;
    }

    @Deprecated
    @Path("authenticate")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public User authenticate(@Context HttpHeaders headers) {
        // Receives all request headers, whereas login below receives only the Authorization value.
        return accountConfiguration.authenticate(headers);
    }

    @Path("login")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response login(@HeaderParam("Authorization") String authHeader) {
        // A missing Authorization header arrives here as null, since JAX-RS injects null for an
        // absent String header parameter; the Response from login is returned unchanged.
        return accountConfiguration.login(authHeader);
    }

    @Path("logout")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response logout() {
        // Takes no request input; the Response from the collaborator is returned as built.
        return accountConfiguration.logout();
    }

    /*
     * Security account and role configuration
     */

    @GET
    @Path("/accounts")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<WebUserAccount> listUsers() {
        // Role names are fetched once and shared by every WebUserAccount built below, instead of
        // being queried again for each user.
        Collection<String> roles = roleConfiguration.listRoles();
        return accountConfiguration.listUsers().stream().map(r -> {
            WebUserAccount userAccount = new WebUserAccount(r, roles);
            // Permissions are set on each account inside the map step, so every element of the
            // returned list is populated before collection.
            securableUtil.setPermissions(userAccount);
            return userAccount;
        }).collect(Collectors.toList());
    }

    @GET
    @Path("/accounts/{username}")
    @Produces({MediaType.APPLICATION_JSON})
    public WebUserAccount getUser(@PathParam("username") String username) {
        WebUserAccount userAccount = accountConfiguration.getUser(username);
        // The single-account read applies permissions the same way as the listing, so both
        // endpoints return equally populated objects.
        securableUtil.setPermissions(userAccount);
        return userAccount;
    }

    @POST
    @Path("/accounts")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createUser(WebUserAccount userAccount) {
        // Copies the six fields that the UserAccount constructor takes from the JSON body; no
        // other field of the web object is passed on.
        UserAccount account = new UserAccount(userAccount.getName(), userAccount.getPassword(), userAccount.getDescription(), userAccount.getEmailAddress(), userAccount.isEnabled(), userAccount.getRoles());
        return accountConfiguration.createUser(account);
    }

    @DELETE
    @Path("/accounts/{username}")
    public Response deleteUser(@PathParam("username") String username) {
        return accountConfiguration.deleteUser(username);
    }

    @PUT
    @Path("/accounts/{username}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateUser(@PathParam("username") String username, WebUserAccount userAccount) {
        // Same field mapping as createUser; both the path username and the body name reach
        // updateUser, and updateUser decides which one selects the account.
        UserAccount account = new UserAccount(userAccount.getName(), userAccount.getPassword(), userAccount.getDescription(), userAccount.getEmailAddress(), userAccount.isEnabled(), userAccount.getRoles());
        return accountConfiguration.updateUser(username, account);
    }

    @PUT
    @Path("/accounts/{username}/password")
    public Response setUserPassword(@PathParam("username") String username, String password) {
        // The raw request body is passed through as the new password string.
        return accountConfiguration.setUserPassword(username, password);
    }

    @GET
    @Path("/accounts/{username}/email")
    @Produces({MediaType.TEXT_PLAIN})
    public String getUserEmail(@PathParam("username") String username) {
        return accountConfiguration.getUserEmail(username);
    }

    @PUT
    @Path("/accounts/{username}/email")
    public Response setUserEmail(@PathParam("username") String username, String email) {
        return accountConfiguration.setUserEmail(username, email);
    }

    @GET
    @Path("/accounts/{username}/description")
    @Produces({MediaType.TEXT_PLAIN})
    public String getUserDescription(@PathParam("username") String username) {
        return accountConfiguration.getUserDescription(username);
    }

    @PUT
    @Path("/accounts/{username}/description")
    public Response setUserDescription(@PathParam("username") String username, String desc) {
        return accountConfiguration.setUserDescription(username, desc);
    }

    @GET
    @Path("/accounts/{username}/enabled")
    @Produces({MediaType.TEXT_PLAIN})
    public boolean getUserEnabled(@PathParam("username") String username) {
        return accountConfiguration.isUserEnabled(username);
    }

    @PUT
    @Path("/accounts/{username}/enabled")
    public Response setUserEnabled(@PathParam("username") String username, boolean enabled) {
        return accountConfiguration.setUserEnabled(username, enabled);
    }

    @PUT
    @Path("/accounts/{username}/roles")
    @Consumes({MediaType.TEXT_PLAIN})
    public Response grantUserRole(@PathParam("username") String username, String newRoles) {
        // The whole request body is passed as one string; any splitting into several roles happens
        // inside grantUserRole.
        return accountConfiguration.grantUserRole(username, newRoles);
    }

    @DELETE
    @Path("/accounts/{username}/roles/{role}")
    @Consumes({MediaType.TEXT_PLAIN})
    public Response revokeUserRole(@PathParam("username") String username, @PathParam("role") String deleteRoles) {
        // The role path segment is forwarded unchanged alongside the username.
        return accountConfiguration.revokeUserRole(username, deleteRoles);
    }

    @GET
    @Path("/authorization/enabled")
    public boolean getAuthorizationEnabled() {
        return accountConfiguration.getAuthorizationEnabled();
    }

    @PUT
    @Path("/authorization/enabled")
    public void setAuthorizationEnabled(boolean enabled) {
        // A void resource method yields an empty 204 response when it returns normally.
        accountConfiguration.setAuthorizationEnabled(enabled);
    }

    @GET
    @Path("/permissions/{type}/{permissions}/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public boolean hasPermission(@PathParam("id") String id, @PathParam("type") String type, @PathParam("permissions") String permissions) {
        // Parameters bind by annotation name, not by position: for GET /permissions/flow/read/abc,
        // type is flow, permissions is read and id is abc, and they are passed on in the order id,
        // type, permissions.
        return roleConfiguration.hasPermission(id, type, permissions);
    }

    @POST
    @Path("/permissions")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<Permission> hasPermission(List<Permission> permissions) {
        // Overloads the GET check for batches: the POSTed list is checked in one call, and the
        // collection that call returns is sent back.
        return roleConfiguration.hasPermission(permissions);
    }

    @GET
    @Path("/permissions")
    @Produces({MediaType.APPLICATION_JSON})
    public List<AclEntityTypeGroup> getConfigurablePermissions() {
        return roleConfiguration.getConfigurablePermissions();
    }

    @GET
    @Path("/rolenames")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<String> listRoles() {
        return roleConfiguration.listRoles();
    }

    @GET
    @Path("/roles/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public WebAclEntityTypePermissions getRole(@PathParam("name") String name) {
        // A blank or whitespace-only name, such as a single space that trims to empty, yields an
        // empty role from emptyRole instead of a lookup by name.
        if (name.trim().isEmpty()) {
            WebAclEntityTypePermissions role = roleConfiguration.emptyRole();
            // Both branches apply permissions the same way before returning, so an empty role is
            // populated like a stored one.
            securableUtil.setPermissions(role);
            return role;
        }
        WebAclEntityTypePermissions role = roleConfiguration.getRole(name);
        securableUtil.setPermissions(role);
        return role;
    }

    @GET
    @Path("/roles")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<WebAclEntityTypePermissions> listRoleDescriptors() {
        Collection<WebAclEntityTypePermissions> roles = roleConfiguration.listRoleDescriptors();
        // setPermissions receives the whole collection in one call rather than one role at a time.
        securableUtil.setPermissions(roles);
        return roles;
    }

    @POST
    @Path("/roles")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createRole(WebAclEntityTypePermissions permissions) {
        return roleConfiguration.createRole(permissions);
    }

    @PUT
    @Path("/roles/{name}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateRole(@PathParam("name") String name, WebAclEntityTypePermissions permissions) {
        return roleConfiguration.updateRole(name, permissions);
    }

    @DELETE
    @Path("/roles/{name}")
    public Response deleteRole(@PathParam("name") String name) {
        return roleConfiguration.deleteRole(name);
    }

    /*
     * Directory access configuration
     */


    @Path("/directory/mounts")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public List<RootDirectory> list() {
        return directoryAccessConfiguration.list();
    }

    @Path("/directory/mounts/{name}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public RootDirectory getMount(@PathParam("name") String mountName) {
        // The name path segment is the only input to the lookup.
        return directoryAccessConfiguration.getMount(mountName);
    }

    @Path("/directory/mounts")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    /**
     * Creates a new directory mount entry.
     *
     * @param directory The directory to create.
     */
    public void createMount(RootDirectory directory) {
        directoryAccessConfiguration.createMount(directory);
    }

    @Path("/directory/mounts/{name}")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    public void updateMount(@PathParam("name") String name, RootDirectory directory) {
        directoryAccessConfiguration.updateMount(directory);
    }

    @Path("/directory/mounts/{names}")
    @DELETE
    public void deleteMounts(@PathParam("names") String mountNames) {
        // The whole {names} segment is handed over as one string; how several names are separated
        // is up to deleteMounts.
        directoryAccessConfiguration.deleteMounts(mountNames);
    }

    @Path("/directory/enabled")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public boolean isEnabled() {
        return directoryAccessConfiguration.isEnabled();
    }

    @Path("/directory/enabled")
    @PUT
    public void setEnabled(boolean enabled) {
        // Returns nothing, so a successful call answers with an empty 204 response.
        directoryAccessConfiguration.setEnabled(enabled);
    }

    /*
     * Role and override rest endpoints
     */
    @GET
    @Path("/entitytypes")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<String> getConfigurableEntityTypes() {
        return roleConfiguration.getConfigurableEntityTypes();
    }

    @GET
    @Path("/overrides")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<WebEntityOverride> getEntitiesOverrides() {
        // Returns every override of both user and role kind; the two listings below filter against
        // this same call.
        return roleConfiguration.getEntityOverrides();
    }


    @DELETE
    @Path("/overrides/{principal}/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public void deleteEntityOverride(@PathParam("principal") String principal, @PathParam("name") String name) {
        // WebOverrideType.valueOf is exact and case-sensitive: a principal of User or Role maps to
        // a constant, while user or an unknown word throws IllegalArgumentException before
        // deleteEntityOverride runs.
        roleConfiguration.deleteEntityOverride(new WebEntityOverride(name, WebEntityOverride.WebOverrideType.valueOf(principal)));
    }


    @GET
    @Path("/overrides/accounts")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<WebUserAccount> listNotOverriddenUsers() {
        // Collects only the names of user-type overrides, so a role override named alice does not
        // hide user alice.
        Set<String> usersOverrides = roleConfiguration.getEntityOverrides().stream()
                .filter(r -> r.getType() == WebEntityOverride.WebOverrideType.User)
                .map(WebEntityOverride::getName)
                .collect(Collectors.toSet());

        Collection<String> roles = roleConfiguration.listRoles();
        // Example: overrides User:alice and Role:bob with users alice and bob return only bob,
        // because bob's override is of role type.
        return accountConfiguration.listUsers().stream()
                .filter(u -> !usersOverrides.contains(u.getName()))
                .map(r -> {
            WebUserAccount userAccount = new WebUserAccount(r, roles);
            // Surviving accounts get the same shared role list and permission setup as in
            // listUsers.
            securableUtil.setPermissions(userAccount);
            return userAccount;
        }).collect(Collectors.toList());
    }

    @GET
    @Path("/overrides/roles")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<WebAclEntityTypePermissions> listNotOverriddenRoleDescriptors() {
        // Keeps only the names of role-type overrides, mirroring the user filter above.
        Set<String> rolesOverrides = roleConfiguration.getEntityOverrides().stream()
                .filter(r -> r.getType() == WebEntityOverride.WebOverrideType.Role)
                .map(WebEntityOverride::getName)
                .collect(Collectors.toSet());

        // Collecting into a new list makes the filtered copy, not the collection from
        // listRoleDescriptors, the one that setPermissions receives and that is returned.
        Collection<WebAclEntityTypePermissions> roles = roleConfiguration.listRoleDescriptors().stream()
                .filter(r -> !rolesOverrides.contains(r.getName()))
                .collect(Collectors.toList());

        securableUtil.setPermissions(roles);
        return roles;
    }


    @GET
    @Path("/overrides/{type}")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<ControlledEntity> getEntitiesForType(@PathParam("type") String type) {
        // The type path segment is forwarded unchanged to getEntities.
        return roleConfiguration.getEntities(type);
    }

    @GET
    @Path("/permission/{type}")
    @Produces({MediaType.APPLICATION_JSON})
    public WebAclEntityTypePermissions.Permission getPermissionType(@PathParam("type") String type, @PathParam("principal") String principal, @PathParam("name") String name) {
        // Only the type path segment is forwarded to getPermissionType.
        return roleConfiguration.getPermissionType(type);
    }

    @GET
    @Path("/permission/{type}/{principal}/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public WebAclEntityTypePermissions.Permission getPermission(@PathParam("type") String type, @PathParam("principal") String principal, @PathParam("name") String name) {
        // The principal segment goes through the same exact valueOf mapping as
        // deleteEntityOverride, so an unmatched value fails before the lookup runs.
        return roleConfiguration.getPermission(type, new WebEntityOverride(name, WebEntityOverride.WebOverrideType.valueOf(principal)));
    }

    @GET
    @Path("/override/{principal}/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<com.pb.spectrum.api.security.Ace> getOverridesPermissions(@PathParam("principal") String principal, @PathParam("name") String name) {
        // Builds the override key from name and principal and returns the ace collection stored
        // for it.
        return roleConfiguration.getOverridesPermissions(new WebEntityOverride(name, WebEntityOverride.WebOverrideType.valueOf(principal)));
    }

    @POST
    @Path("/override/{principal}/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public void setOverridesPermissions(@PathParam("principal") String principal, @PathParam("name") String name, Collection<com.pb.spectrum.api.security.Ace> overrides) {
        // The JSON body supplies the ace collection, which is set for the override built from the
        // path segments.
        roleConfiguration.setOverridesPermissions(new WebEntityOverride(name, WebEntityOverride.WebOverrideType.valueOf(principal)), overrides);
    }

    @GET
    @Path("/token/list")
    @Produces({MediaType.APPLICATION_JSON})
    public List<TokenMetadata> securityTokenList() {
        // The result of listTokens is copied into a new ArrayList so it can be sorted in place;
        // Collections.sort uses the natural ordering of TokenMetadata, which must therefore be
        // Comparable.
        List<TokenMetadata> tokenList = new ArrayList<>(tokenManager.listTokens());
        Collections.sort(tokenList);
        return tokenList;
    }

    @GET
    @Path("/token/list/{username}")
    @Produces({MediaType.APPLICATION_JSON})
    public List<TokenMetadata> securityTokenListForUser(@PathParam("username") String username) {
        // Unlike the full listing, the per-user list is returned in whatever order listTokens
        // gives, without sorting.
        return tokenManager.listTokens(username);
    }

    @DELETE
    @Path("/token/revoke/{token}")
    public String securityTokenRevoke(@PathParam("token") String token) {
        tokenManager.revokeToken(token);
        // The fixed message is returned only after revokeToken returns normally; any exception it
        // throws propagates instead.
        return "Revoked token";
    }

    @DELETE
    @Path("/token/revoke/user/{username}")
    public String securityTokenRevokeForUser(@PathParam("username") String username) {
        tokenManager.revokeTokensForUser(username);
        // The path username is echoed into the message, so a request for alice returns Revoked
        // tokens for alice.
        return "Revoked tokens for "+username;
    }

    @POST
    @Path("/token/refreshsecret")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public String securityTokenRefreshSecret() {
        // Reads no request input; the confirmation string is returned once refreshTokenSecret
        // returns normally.
        tokenManager.refreshTokenSecret();
        return "Token secret refreshed.  All existing tokens become invalid";
    }

}
