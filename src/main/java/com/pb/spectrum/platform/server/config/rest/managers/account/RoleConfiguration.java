/*
 * Exposes role and ACL configuration: it lists roles and their default permission masks per entity
 * type, creates, updates and deletes roles, manages per-SID overrides, and works out a user's
 * effective default permissions from the user's own defaults plus those of the user's roles.
 * Storage and lookups go to AclConfigurationManager, accounts come from
 * AccountConfigurationManager, and EntityManager is used only to query stored overrides. All four
 * collaborators arrive through setters and must be set before any method runs. Most public methods
 * log failures and rethrow them as a WebApplicationException carrying a 500 text/plain response
 * with the exception message.
 */
package com.pb.spectrum.platform.server.config.rest.managers.account;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.managers.access.AclEntityTypeGroup;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadataOverride;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.ControlledEntity;
import com.pb.spectrum.platform.server.config.rest.managers.account.webui.WebAclEntityTypePermissions;
import com.pb.spectrum.platform.server.config.rest.managers.account.webui.WebEntityOverride;
import com.pb.spectrum.platform.server.config.rest.managers.account.webui.WebEntityOverride.WebOverrideType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;

@Manager
public class RoleConfiguration
{
    private static final Logger log = LoggerFactory.getLogger(RoleConfiguration.class);

    /**
     * Wildcard id accepted by the single-permission check and translated to null before it reaches
     * the resolver.
     */
    public static final String ALL_ENTITIES = "*";

    // managers
    private AccountConfigurationManager accountConfigurationManager;
    /**
     * Injected collaborators; each stays null until its setter is called, so any method using one
     * before injection fails with a NullPointerException.
     */
    private AclConfigurationManager aclConfigurationManager;
    private PermissionsResolver permissionsResolver;
    private EntityManager entityManager;

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager)
    {
        this.aclConfigurationManager = aclConfigurationManager;
    }

    public void setAccountConfigurationManager(AccountConfigurationManager accountConfigurationManager)
    {
        this.accountConfigurationManager = accountConfigurationManager;
    }

    public void setPermissionsResolver(PermissionsResolver permissionsResolver)
    {
        this.permissionsResolver = permissionsResolver;
    }

    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    public Collection<String> listRoles()
    {
        try
        {
            // The false flag is the same one passed as the principal argument elsewhere in this
            // class, so only role SIDs are listed here, not user SIDs.
            Collection<SidDescriptor> descriptors = aclConfigurationManager.listSids(false);

            Collection<String> roles = new ArrayList<>();
            for (SidDescriptor descriptor : descriptors)
            {
                roles.add(descriptor.getId().getSidName());
            }
            return roles;
        }
        catch (Exception e)
        {
            log.error("Error listRoles", e);
            // Wraps any failure in a 500 response whose body is the exception message, the pattern
            // most methods below repeat.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public boolean hasPermission(@PathParam("id") String id,
                                 @PathParam("type") String type,
                                 @PathParam("permissions") String permissions)
    {
        // An id of "*" becomes null and any other id passes through unchanged, so for example
        // ("*", type, "READ") asks the resolver about the type as a whole.
        return permissionsResolver.hasPermission(!ALL_ENTITIES.equals(id) ? id : null, type, permissions);
    }

    /**
     * Batch form: sets the result on each Permission object in place and returns the same list. It
     * has no "*" translation and no try block, so resolver exceptions reach the caller unwrapped.
     */
    public Collection<Permission> hasPermission(List<Permission> permissions)
    {
        for( Permission permission :permissions)
        {
            boolean hasPermission = permissionsResolver.hasPermission(permission.getId(), permission.getType(), permission.getPermission());
            permission.setHasPermission(hasPermission);
        }
        return permissions;
    }

    public Collection<WebAclEntityTypePermissions> listRoleDescriptors()
    {
        try
        {
            // The type map is fetched once and shared by every role, while defaults and users are
            // looked up per role; getUsersForRole scans every account each time, so the work grows
            // with roles times accounts.
            Map<String, Integer> allTypes = aclConfigurationManager.getTypes();
            Collection<SidDescriptor> descriptors = aclConfigurationManager.listSids(false);

            Collection<WebAclEntityTypePermissions> roles = new ArrayList<>();
            for(SidDescriptor currentSid : descriptors)
            {
                Map<String, Integer> sidDefaults = aclConfigurationManager.getSidDefaults(currentSid.getId().getSidName(), false);

                WebAclEntityTypePermissions role = new WebAclEntityTypePermissions(currentSid.getId().getSidName(),
                                                                                   allTypes,
                                                                                   sidDefaults,
                                                                                   currentSid.isReadOnly(),
                                                                                   getUsersForRole(currentSid.getId().getSidName()));

                roles.add(role);
            }

            return roles;
        }
        catch (Exception e)
        {
            log.error("Error listRoleDescriptors", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    /*
     * Entity Overrides
     */
    @PreAuthorize("hasDefaultPermission('Platform.System Secured Entity Overrides', 'READ')")
    public Collection<WebEntityOverride> getEntityOverrides()
    {
        // Results go into a HashSet, so the order requested by orderBy("id.type") is not
        // guaranteed in the returned collection.
        Set<WebEntityOverride> result = new HashSet<>();

        Select select = entityManager.createStatementBuilder().select(AclMetadataOverride.class).orderBy("id.type");
        Query<AclMetadataOverride> overrideQuery = entityManager.createQuery(select);
        List<AclMetadataOverride> queryResult = overrideQuery.execute().asList();

        for (AclMetadataOverride aclMetadataOverride : queryResult)
        {
            // Overrides stored for a principal are reported as User and all others as Role.
            WebOverrideType type = WebEntityOverride.WebOverrideType.Role;
            if (aclMetadataOverride.getId().isPrincipal()) {
                type = WebEntityOverride.WebOverrideType.User;
            }
            result.add(new WebEntityOverride(aclMetadataOverride.getId().getSidName(), type));
        }

        return result;
    }

    public Collection<Ace> getOverridesPermissions(WebEntityOverride override)
    {
        // Only the User type maps to principal true; Role maps to false. There is no try block
        // here, so manager exceptions propagate unwrapped.
        boolean principal = override.getType() == WebOverrideType.User;
        return aclConfigurationManager.getOverrides(override.getName(), principal);
    }

    public void setOverridesPermissions(WebEntityOverride override, Collection<Ace> overrides)
    {
        // Same User-to-principal mapping as the getter, so a read and a later write for one
        // WebEntityOverride address the same stored overrides.
        boolean principal = override.getType() == WebOverrideType.User;

        aclConfigurationManager.setOverrides(override.getName(), principal, overrides);
    }

    public void deleteEntityOverride(WebEntityOverride entity)
    {
        try
        {
            // The principal flag is taken from isPrincipal() on the argument instead of being
            // derived from its type as in the two methods above.
            aclConfigurationManager.deleteOverrides(entity.getName(), entity.isPrincipal());
        }
        catch (Exception e)
        {
            log.error("Error deleteEntityOverride", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }


    public Collection<ControlledEntity> getEntities(String type)
    {
        return aclConfigurationManager.getEntities(type);
    }

    public WebAclEntityTypePermissions.Permission getPermission(String type, WebEntityOverride override)
    {
        try
        {
            // Unboxing into int means a type missing from getTypes() yields null and a
            // NullPointerException, which the catch below turns into a 500.
            int defaultPermissions = aclConfigurationManager.getTypes().get(type);
            boolean principal = override.getType() == WebOverrideType.User;

            // Role branch: the role's stored default for the type is used directly, and 0 when the
            // role has no entry for that type.
            if (!principal)
            {
                Map<String, Integer> sidDefaults = aclConfigurationManager.getSidDefaults(override.getName(), principal);

                int currentPermissions = 0;
                if (sidDefaults.containsKey(type))
                {
                    currentPermissions = sidDefaults.get(type);
                }

                Map<String, String> webPermissions = WebAclEntityTypePermissions.getPermissions(defaultPermissions, currentPermissions);
                return new WebAclEntityTypePermissions.Permission(type, webPermissions);
            }
            else
            {
                // User branch: each permission that parseMask yields for the type's mask is tested
                // separately against the user's own and role defaults, and the granted masks are
                // ORed together; if parseMask yields masks 1 and 4 and only 4 is granted,
                // currentPermissions ends as 4.
                org.springframework.security.acls.model.Permission[] permissions = SpectrumPermission.parseMask(defaultPermissions);
                int currentPermissions = 0;
                for (org.springframework.security.acls.model.Permission permission : permissions)
                {
                    if (userHasDefaultPermission(override.getName(), type, permission.getMask()))
                    {
                        currentPermissions |= permission.getMask();
                    }
                }

                Map<String, String> webPermissions = WebAclEntityTypePermissions.getPermissions(defaultPermissions, currentPermissions);
                return new WebAclEntityTypePermissions.Permission(type, webPermissions);
            }
        }
        catch (Exception e)
        {
            log.error("Error getPermission", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    /**
     * Returns true when any permission parsed from permissionMask overlaps the user's own default
     * for forType, or overlaps the default of any role the account holds; a role default equal to
     * the ADMINISTRATION mask counts as a match even without overlapping bits.
     */
    private boolean userHasDefaultPermission(String sidName, String forType, int permissionMask)
    throws AccountConfigurationException
    {
        boolean hasPermission = false;

        UserAccount account = accountConfigurationManager.getAccount(sidName);

        // first get direct defaults
        Map<String, Integer> sidDefaults = aclConfigurationManager.getSidDefaults(sidName, true);

        // loop through bits to find result
        for (org.springframework.security.acls.model.Permission permission : SpectrumPermission.parseMask(permissionMask))
        {
            // containsKey is checked first so that get never returns null into the & operation;
            // the > 0 test means any single shared bit is enough.
            if (sidDefaults.containsKey(forType) && (sidDefaults.get(forType) & permission.getMask()) > 0)
            {
                hasPermission = true;
                break;
            }
        }

        // check role entries
        for (String role : account.getRoles())
        {
            // Role defaults are read with principal false, matching how roles are stored in
            // createRole and updateRole.
            sidDefaults = aclConfigurationManager.getSidDefaults(role, false);

            // loop through bits to find result
            for (org.springframework.security.acls.model.Permission permission : SpectrumPermission.parseMask(permissionMask))
            {
                // "Admin" users need to always have access
                if (sidDefaults.containsKey(forType) &&
                    ((sidDefaults.get(forType) & permission.getMask()) > 0 || sidDefaults.get(forType) == SpectrumPermission.ADMINISTRATION.getMask()))
                {
                    // This break leaves only the inner loop, so the remaining roles are still
                    // fetched and checked after a match; the result stays true either way.
                    hasPermission = true;
                    break;
                }
            }
        }

        return hasPermission;
    }

    public WebAclEntityTypePermissions.Permission getPermissionType(String type)
    {
        try
        {
            // As in getPermission, an unknown type name unboxes null and ends in a 500.
            int defaultPermissions = aclConfigurationManager.getTypes().get(type);

            // The one-argument form describes the permissions available for the type without any
            // current values, unlike the two-argument form used for a specific role or user.
            Map<String, String> permissions = WebAclEntityTypePermissions.getPermissions(defaultPermissions);
            return new WebAclEntityTypePermissions.Permission(type, permissions);
        }
        catch (Exception e)
        {
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public List<AclEntityTypeGroup> getConfigurablePermissions()
    {
        try
        {
            Map<String, Integer> types = aclConfigurationManager.getTypes();

            List<AclEntityTypeGroup> permissions = new ArrayList<>();
            Map<String, AclEntityTypeGroup> groupMap = new HashMap<>();

            for(String type : types.keySet())
            {
                // The group is the text before the first dot, so "Platform.System Secured Entity
                // Overrides" falls in group "Platform", and a type with no dot forms a group of
                // its own.
                String groupName = type.split("[.]")[0];
                AclEntityTypeGroup group = groupMap.get(groupName);

                if (group == null)
                {
                    group = new AclEntityTypeGroup(groupName);
                    groupMap.put(groupName, group);
                    // groupMap is used only for lookup; the list keeps groups in the order their
                    // first type appears while iterating the map's keys.
                    permissions.add(group);
                }

                group.getEntityTypePermissions().addType(type, types.get(type));
            }

            return permissions;
        }
        catch (Exception e)
        {
            log.error("Error getConfigurablePermissions", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public Collection<String> getConfigurableEntityTypes()
    {
        try
        {
            Map<String, Integer> types = aclConfigurationManager.getTypes();

            // Returns the key set of the map obtained from getTypes() rather than building a new
            // collection.
            return types.keySet();
        }
        catch (Exception e)
        {
            log.error("Error getConfigurableEntityTypes", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public WebAclEntityTypePermissions emptyRole()
    {
        try
        {
            Map<String, Integer> allTypes = aclConfigurationManager.getTypes();

            // A blank template: empty name, no defaults, not read-only and no users, ready to be
            // filled in and sent to createRole.
            return new WebAclEntityTypePermissions("", allTypes, new HashMap<String, Integer>(), false, new ArrayList<String>());
        }
        catch (Exception e)
        {
            log.error("Error emptyRole", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public WebAclEntityTypePermissions getRole(@PathParam("name") String name)
    {
        try
        {
            Map<String, Integer> allTypes = aclConfigurationManager.getTypes();
            Map<String, Integer> sidDefaults = aclConfigurationManager.getSidDefaults(name, false);
            // If getSid returns null, which createRole and updateRole treat as an absent role,
            // descriptor.isReadOnly() throws and the caller gets a 500 instead of a 400.
            SidDescriptor descriptor = aclConfigurationManager.getSid(name, false);
            List<String> users = getUsersForRole(name);

            return new WebAclEntityTypePermissions(name, allTypes, sidDefaults, descriptor.isReadOnly(), users);
        }
        catch (Exception e)
        {
            log.error("Error getRole", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public Response createRole(WebAclEntityTypePermissions permissions)
    {
        try
        {
            // An existing name gives 400 and nothing is changed; otherwise the role is created as
            // a non-principal SID with the defaults converted from the web form.
            SidDescriptor sid = aclConfigurationManager.getSid(permissions.getName(), false);
            if (sid != null)
            {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            aclConfigurationManager.createSid(permissions.getName(), false, false, WebAclEntityTypePermissions.getPermissions(permissions));
            return Response.ok().build();
        }
        catch (Exception e)
        {
            log.error("Error createRole", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public Response updateRole(@PathParam("name") String name, WebAclEntityTypePermissions permissions)
    {
        try
        {
            // Unlike createRole, the role must already exist or the call returns 400; its defaults
            // are then replaced with those converted from the submitted form.
            SidDescriptor sid = aclConfigurationManager.getSid(name, false);
            if (sid == null)
            {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            aclConfigurationManager.setSidDefaults(name, false, WebAclEntityTypePermissions.getPermissions(permissions));
            return Response.ok().build();
        }
        catch (Exception e)
        {
            log.error("Error updateRole", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    public Response deleteRole(String name)
    {
        try
        {
            // A missing role gives 400 before the assignment check is reached.
            SidDescriptor sid = aclConfigurationManager.getSid(name, false);
            if (sid == null)
            {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // Throwing here routes control to the IllegalArgumentException handler, so a role
            // still held by any account produces 409 and is not deleted.
            if (accountConfigurationManager.isRoleAssigned(name))
            {
                throw new IllegalArgumentException("getRole is still assigned to the user");
            }

            aclConfigurationManager.deleteSid(name, false);
            return Response.ok().build();
        }
        catch (IllegalArgumentException e)
        {
            log.error("Error deleteRole", e);
            throw new WebApplicationException(e, Response.status(Response.Status.CONFLICT).entity(e.getMessage()).type("text/plain").build());
        }
        catch (Exception e)
        {
            log.error("Error deleteRole", e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    private List<String> getUsersForRole(String roleName)
            throws AccountConfigurationException
    {
        List<String> users = new ArrayList<>();

        String role = roleName;
        // The name "admin" is matched against accounts holding the "superuser" role, so
        // getRole("admin") lists superuser accounts.
        if (role.equals("admin"))
        {
            role = "superuser";
        }
        
        for (UserAccount user : accountConfigurationManager.getAccounts())
        {
            // Accounts whose role list is null are skipped instead of failing the scan.
            if (user.getRoles() != null && user.getRoles().contains(role))
            {
                users.add(user.getName());
            }
        }

        return users;
    }
}
