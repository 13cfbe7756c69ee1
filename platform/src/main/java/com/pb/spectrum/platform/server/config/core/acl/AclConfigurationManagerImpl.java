/*
 * Holds registered types, role and user identities, per-identity default masks and per-identity
 * override entries in maps keyed by "role:" or "user:" plus the name. It answers permission
 * questions both for the manager interface and as Spring's PermissionEvaluator, and every check
 * flows into permitted. There, an authenticated user with the admin role passes outright, and a
 * disabled authorization switch passes any other authenticated user. Otherwise each permission bit
 * of the mask is tried against the user's and roles' overrides on the entity, then against their
 * defaults. Overrides are also mirrored as one AclMetadataOverride per identity and type through
 * the optional EntityManager, and the maps are only touched under the instance lock.
 */
package com.pb.spectrum.platform.server.config.core.acl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadataOverride;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;

/**
 * The access control lists in memory, and the permission evaluator of @PreAuthorize. A user holds
 * its own and its roles' defaults; overrides on an entity decide first; role "admin" holds all.
 * Changing a role or user identity, the overrides or the authorization switch takes the current
 * user's permission on Platform.Role or Platform.User, or on the overrides' type.
 */
public class AclConfigurationManagerImpl implements AclConfigurationManager, AclConfigurationProvider, PermissionEvaluator {

    private static final String ADMIN_ROLE = "admin";
    /**
     * Type whose WRITE permission guards setting or deleting overrides and switching authorization
     * on or off.
     */
    private static final String OVERRIDES_TYPE = "Platform.System Secured Entity Overrides";

    /**
     * Type name to its supported permission mask, in registration order; registering a name again
     * replaces its mask.
     */
    private final Map<String, Integer> types = new LinkedHashMap<String, Integer>();
    /**
     * Identity key to descriptor, in creation order; uses the same keys as defaults, overrides and
     * overrideRecords.
     */
    private final Map<String, SidDescriptor> sids = new LinkedHashMap<String, SidDescriptor>();
    private final Map<String, Map<String, Integer>> defaults = new HashMap<String, Map<String, Integer>>();
    /**
     * List order matters: decideByOverride lets the first matching entry decide.
     */
    private final Map<String, List<Ace>> overrides = new HashMap<String, List<Ace>>();
    /**
     * The records stored for each key's overrides, kept so removeOverrides deletes exactly what
     * putOverrides persisted.
     */
    private final Map<String, List<AclMetadataOverride>> overrideRecords = new HashMap<String, List<AclMetadataOverride>>();
    /**
     * Volatile because its getter and setter are not synchronized; permitted reads it under the
     * lock.
     */
    private volatile boolean authorizationEnabled = true;
    /**
     * May stay null; overrides then live only in memory.
     */
    private EntityManager entityManager;

    public AclConfigurationManagerImpl() {
        // The built-in admin role is read-only, so checkWritable blocks deleting it or changing
        // its defaults; it needs no defaults entry because permitted and getSidDefaults treat it
        // as holding everything.
        sids.put(key(ADMIN_ROLE, false), new SidDescriptor(ADMIN_ROLE, false, true));
    }

    /** The types known from the start, each with the mask of its permissions. */
    public synchronized void setTypes(Map<String, Integer> initialTypes) {
        // Adds to the registered types rather than replacing them; an entry with a name already
        // present takes the new mask.
        types.putAll(initialTypes);
    }

    /** Where the overrides are recorded for queries (AclMetadataOverride by id.type, id.sidName, id.principal). */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public synchronized Map<String, Integer> getTypes() {
        return new LinkedHashMap<String, Integer>(types);
    }

    public synchronized void registerType(String type, int permissionMask, boolean configurable) {
        types.put(type, permissionMask);
    }

    /**
     * Filters all identities by the principal flag; the returned descriptors are the stored ones.
     */
    public synchronized Collection<SidDescriptor> listSids(boolean principal) {
        List<SidDescriptor> result = new ArrayList<SidDescriptor>();
        for (SidDescriptor sid : sids.values()) {
            if (sid.getId().isPrincipal() == principal) {
                result.add(sid);
            }
        }
        return result;
    }

    public synchronized SidDescriptor getSid(String sidName, boolean principal) {
        return sids.get(key(sidName, principal));
    }

    public synchronized void createSid(String sidName, boolean principal, boolean readOnly, Map<String, Integer> sidDefaults) {
        // A name that is blank after trimming is rejected before any permission check.
        if (sidName == null || sidName.trim().isEmpty()) {
            throw new IllegalArgumentException("A security identity needs a name");
        }
        // Needs CREATE on Platform.User for a user or on Platform.Role for a role, with the new
        // name as the entity id.
        checkPermission(sidName, sidType(principal), SpectrumPermission.CREATE.getMask());
        String id = key(sidName, principal);
        if (sids.containsKey(id)) {
            throw new IllegalArgumentException("Security identity already exists: " + sidName);
        }
        sids.put(id, new SidDescriptor(sidName, principal, readOnly));
        // The defaults are copied, so later changes to the caller's map have no effect; null gives
        // an empty map.
        defaults.put(id, new HashMap<String, Integer>(sidDefaults == null ? new HashMap<String, Integer>() : sidDefaults));
    }

    public synchronized void deleteSid(String sidName, boolean principal) {
        // The order is permission, then read-only check, then removal of the descriptor, its
        // defaults and its overrides with their records. An unknown identity passes through
        // without error.
        checkPermission(sidName, sidType(principal), SpectrumPermission.DELETE.getMask());
        String id = key(sidName, principal);
        checkWritable(id);
        sids.remove(id);
        defaults.remove(id);
        removeOverrides(sidName, principal);
    }

    public synchronized Map<String, Integer> getSidDefaults(String sidName, boolean principal) {
        String id = key(sidName, principal);
        // The admin role reports every registered type with its full mask, as a fresh copy.
        if (isAdmin(id)) {
            return getTypes();
        }
        Map<String, Integer> sidDefaults = defaults.get(id);
        // An unknown identity gives an empty map, not null.
        return sidDefaults == null ? new HashMap<String, Integer>() : new HashMap<String, Integer>(sidDefaults);
    }

    public synchronized void setSidDefaults(String sidName, boolean principal, Map<String, Integer> sidDefaults) {
        checkPermission(sidName, sidType(principal), SpectrumPermission.WRITE.getMask());
        String id = key(sidName, principal);
        checkWritable(id);
        // The given map replaces every default of the identity; a null map throws
        // NullPointerException from the HashMap copy.
        defaults.put(id, new HashMap<String, Integer>(sidDefaults));
    }

    /**
     * Sets one type's mask without a permission check, creating the defaults map if needed and not
     * requiring the identity in sids; a read-only identity still throws.
     */
    public synchronized void setSidDefaults(String sid, boolean principal, String type, int mask) {
        String id = key(sid, principal);
        checkWritable(id);
        Map<String, Integer> sidDefaults = defaults.get(id);
        if (sidDefaults == null) {
            sidDefaults = new HashMap<String, Integer>();
            defaults.put(id, sidDefaults);
        }
        sidDefaults.put(type, mask);
    }

    public synchronized Collection<Ace> getOverrides(String sidName, boolean principal) {
        List<Ace> aces = overrides.get(key(sidName, principal));
        return aces == null ? new ArrayList<Ace>() : new ArrayList<Ace>(aces);
    }

    public synchronized void setOverrides(String sidName, boolean principal, Collection<Ace> aces) {
        // There is no entity id, so only defaults, the admin role or a disabled switch can grant
        // this.
        checkPermission(null, OVERRIDES_TYPE, SpectrumPermission.WRITE.getMask());
        putOverrides(sidName, principal, aces);
    }

    private void putOverrides(String sidName, boolean principal, Collection<Ace> aces) {
        // Existing overrides and their records are always cleared first, so a call replaces them
        // rather than appending; null or empty input leaves the identity with none.
        removeOverrides(sidName, principal);
        if (aces == null || aces.isEmpty()) {
            return;
        }
        String id = key(sidName, principal);
        overrides.put(id, new ArrayList<Ace>(aces));
        // Distinct types in first-seen order: entries on types A, B, A yield two records, A then
        // B.
        Set<String> overriddenTypes = new LinkedHashSet<String>();
        for (Ace ace : aces) {
            overriddenTypes.add(ace.getType());
        }
        List<AclMetadataOverride> records = new ArrayList<AclMetadataOverride>();
        for (String type : overriddenTypes) {
            AclMetadataOverride record = new AclMetadataOverride(type, sidName, principal);
            records.add(record);
            // Records are kept in memory even without an EntityManager, so removeOverrides stays
            // symmetric.
            if (entityManager != null) {
                entityManager.persist(record);
            }
        }
        overrideRecords.put(id, records);
    }

    public synchronized void deleteOverrides(String sidName, boolean principal) {
        checkPermission(null, OVERRIDES_TYPE, SpectrumPermission.WRITE.getMask());
        removeOverrides(sidName, principal);
    }

    private void removeOverrides(String sidName, boolean principal) {
        String id = key(sidName, principal);
        overrides.remove(id);
        List<AclMetadataOverride> records = overrideRecords.remove(id);
        if (records != null && entityManager != null) {
            for (AclMetadataOverride record : records) {
                entityManager.remove(record);
            }
        }
    }

    /**
     * Collects, across every identity, the named entities of the type; type-wide entries (null
     * object name) are skipped, and an entity named in several entries appears once, in first-seen
     * order. A null type throws NullPointerException.
     */
    public synchronized Collection<ControlledEntity> getEntities(String type) {
        Map<String, ControlledEntity> entities = new LinkedHashMap<String, ControlledEntity>();
        for (List<Ace> aces : overrides.values()) {
            for (Ace ace : aces) {
                if (type.equals(ace.getType()) && ace.getObjectName() != null) {
                    entities.put(ace.getObjectName(), new ControlledEntity(type, ace.getObjectName()));
                }
            }
        }
        return new ArrayList<ControlledEntity>(entities.values());
    }

    public boolean hasPermission(String id, String type, int mask) {
        // Reads the caller from the thread's security context and checks the single entity with
        // overrides applied.
        return permitted(SecurityContextHolder.getContext().getAuthentication(), id, type, mask, false);
    }

    public boolean hasDefaultOrOverridePermission(String type, int mask) {
        // With no entity id and anyOverride set, a granting override on any entity of the type
        // also counts.
        return permitted(SecurityContextHolder.getContext().getAuthentication(), null, type, mask, true);
    }

    public boolean getAuthorizationEnabled() {
        return authorizationEnabled;
    }

    public void setAuthorizationEnabled(boolean enabled) {
        // Needs WRITE on the overrides type; the volatile write makes the change visible to other
        // threads.
        checkPermission(null, OVERRIDES_TYPE, SpectrumPermission.WRITE.getMask());
        this.authorizationEnabled = enabled;
    }

    /** Gives the current user every permission of the type on the object, as a user override. */
    public synchronized void createAce(String type, String objectName) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in the context, nothing changes.
        if (auth == null) {
            return;
        }
        // An unregistered type falls back to the ADMINISTRATION mask for the new entry.
        Integer typeMask = types.get(type);
        // The new entry goes after the caller's existing user overrides, so earlier entries on the
        // same entity still decide first. The whole list is rewritten through putOverrides,
        // without the permission check setOverrides makes.
        List<Ace> aces = new ArrayList<Ace>(getOverrides(auth.getName(), true));
        aces.add(new Ace(type, objectName, typeMask == null ? SpectrumPermission.ADMINISTRATION.getMask() : typeMask, true));
        putOverrides(auth.getName(), true, aces);
    }

    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        // Anything that is not Securable, null included, is denied.
        if (targetDomainObject instanceof Securable) {
            Securable securable = (Securable) targetDomainObject;
            return hasPermission(authentication, securable.getIdentifier(), securable.getType(), permission);
        }
        return false;
    }

    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
        // A null id turns this into a type-level check by defaults only; the permission may be a
        // Permission, a number or names (see toMask).
        return permitted(authentication, targetId == null ? null : targetId.toString(), targetType, toMask(permission), false);
    }

    /**
     * Whether the user holds any permission of the mask: on the entity when id is given, else by
     * default on the type (or, with anyOverride, by a granting override on any entity of it).
     */
    private synchronized boolean permitted(Authentication auth, String id, String type, int mask, boolean anyOverride) {
        // Missing or unauthenticated callers are denied even when authorization is switched off.
        if (auth == null || !auth.isAuthenticated()) {
            return false;
        }
        List<String> roles = new ArrayList<String>();
        for (GrantedAuthority authority : auth.getAuthorities()) {
            // Each authority is read as a role name; the admin role passes here, before the
            // authorization switch or any mask is looked at.
            String role = key(authority.getAuthority(), false);
            if (isAdmin(role)) {
                return true;
            }
            roles.add(role);
        }
        // With authorization off, any other authenticated caller passes.
        if (!authorizationEnabled) {
            return true;
        }
        String user = key(auth.getName(), true);
        // Each bit is tried alone and any passing bit grants, so asking READ|WRITE succeeds when
        // only WRITE is held.
        for (Permission permission : SpectrumPermission.parseMask(mask)) {
            int bit = permission.getMask();
            if (id != null) {
                // The user's overrides come before the roles', and roles are tried in authority
                // order; the first identity with an entry covering the bit settles it.
                Boolean decided = decideByOverride(user, type, id, bit);
                for (int i = 0; decided == null && i < roles.size(); i++) {
                    decided = decideByOverride(roles.get(i), type, id, bit);
                }
                if (decided != null) {
                    if (decided) {
                        return true;
                    }
                    // A deny skips this bit's defaults. If the user denies READ on entity x while
                    // a role's default holds READ and WRITE, asking READ on x fails, but
                    // READ|WRITE passes through the WRITE bit, because the deny entry does not
                    // cover WRITE.
                    continue;
                }
            }
            // Defaults are checked for the user first, then for each role.
            if (holdsByDefault(user, type, bit)) {
                return true;
            }
            for (String role : roles) {
                if (holdsByDefault(role, type, bit) || (anyOverride && grantsOnAnyEntity(role, type, bit))) {
                    return true;
                }
            }
            if (anyOverride && grantsOnAnyEntity(user, type, bit)) {
                return true;
            }
        }
        return false;
    }

    /** The decision of the identity's overrides on the entity for the permission bit, or null if none says. */
    private Boolean decideByOverride(String sid, String type, String id, int bit) {
        List<Ace> aces = overrides.get(sid);
        if (aces == null) {
            return null;
        }
        for (Ace ace : aces) {
            // Entries are tried in stored order; one with no object name covers every entity of
            // the type, and the first entry whose mask has the bit returns its granting flag.
            if (type.equals(ace.getType()) && (ace.getObjectName() == null || ace.getObjectName().equals(id))
                    && (ace.getMask() & bit) != 0) {
                return ace.isGranting();
            }
        }
        return null;
    }

    private boolean grantsOnAnyEntity(String sid, String type, int bit) {
        List<Ace> aces = overrides.get(sid);
        if (aces != null) {
            for (Ace ace : aces) {
                // Only granting entries count, whatever entity they name.
                if (type.equals(ace.getType()) && ace.isGranting() && (ace.getMask() & bit) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean holdsByDefault(String sid, String type, int bit) {
        Map<String, Integer> sidDefaults = defaults.get(sid);
        Integer held = sidDefaults == null ? null : sidDefaults.get(type);
        // A default holding ADMINISTRATION counts for every bit of that type.
        return held != null && ((held & bit) != 0 || (held & SpectrumPermission.ADMINISTRATION.getMask()) != 0);
    }

    private void checkWritable(String id) {
        SidDescriptor sid = sids.get(id);
        // Unknown identities pass; only a read-only descriptor blocks.
        if (sid != null && sid.isReadOnly()) {
            throw new IllegalStateException("The security identity cannot be changed: " + sid.getId().getSidName());
        }
    }

    private static boolean isAdmin(String id) {
        return key(ADMIN_ROLE, false).equals(id);
    }

    /** A permission as a mask: a Permission, a number, or names such as "READ" or "READ,WRITE". */
    private static int toMask(Object permission) {
        if (permission instanceof Permission) {
            return ((Permission) permission).getMask();
        }
        if (permission instanceof Number) {
            return ((Number) permission).intValue();
        }
        int mask = 0;
        if (permission != null) {
            for (String name : permission.toString().split(",")) {
                // Case and surrounding spaces are ignored, so " read , Write " gives READ|WRITE;
                // an unknown name throws, and null yields 0.
                switch (name.trim().toUpperCase()) {
                    case "READ": mask |= SpectrumPermission.READ.getMask(); break;
                    case "WRITE": mask |= SpectrumPermission.WRITE.getMask(); break;
                    case "CREATE": mask |= SpectrumPermission.CREATE.getMask(); break;
                    case "DELETE": mask |= SpectrumPermission.DELETE.getMask(); break;
                    case "ADMINISTRATION": mask |= SpectrumPermission.ADMINISTRATION.getMask(); break;
                    case "EXECUTE": mask |= SpectrumPermission.EXECUTE.getMask(); break;
                    default: throw new IllegalArgumentException("Unknown permission: " + name);
                }
            }
        }
        return mask;
    }

    private static String sidType(boolean principal) {
        // The ACL type that guards changes to an identity.
        return principal ? "Platform.User" : "Platform.Role";
    }

    /** The map key of a user (principal) or a role. */
    private static String key(String sidName, boolean principal) {
        // The prefix keeps a user and a role of the same name apart: "admin" is "user:admin" as a
        // user and "role:admin" as a role.
        return (principal ? "user:" : "role:") + sidName;
    }
}
