package com.pb.spectrum.platform.server.config.core.acl;

import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.access.AccessDeniedException;

/**
 * Access control configuration: the registered entity types with their permission masks, the
 * security identities (roles, principal = false; users, principal = true) with a default mask
 * per type, the per-identity overrides on single entities, and the authorization switch.
 */
public interface AclConfigurationManager {

    /** Registered entity types, each with the mask of the permissions it supports. */
    Map<String, Integer> getTypes();

    void registerType(String type, int permissionMask, boolean configurable);

    Collection<SidDescriptor> listSids(boolean principal);

    /** The identity, or null if there is none. */
    SidDescriptor getSid(String sidName, boolean principal);

    void createSid(String sidName, boolean principal, boolean readOnly, Map<String, Integer> defaults);

    void deleteSid(String sidName, boolean principal);

    Map<String, Integer> getSidDefaults(String sidName, boolean principal);

    void setSidDefaults(String sidName, boolean principal, Map<String, Integer> defaults);

    Collection<Ace> getOverrides(String sidName, boolean principal);

    void setOverrides(String sidName, boolean principal, Collection<Ace> overrides);

    void deleteOverrides(String sidName, boolean principal);

    /** The entities of a type that carry overrides. */
    Collection<ControlledEntity> getEntities(String type);

    /** Whether the current user holds the permissions of the mask on one entity. */
    boolean hasPermission(String id, String type, int mask);

    /** Throws AccessDeniedException unless the current user holds the permissions of the mask on the entity (null: by default). */
    default void checkPermission(String id, String type, int mask) {
        if (!hasPermission(id, type, mask)) {
            throw new AccessDeniedException("Access is denied: " + type + (id == null ? "" : " " + id));
        }
    }

    /** Whether the current user holds the permissions of the mask by default or by any override on the type. */
    boolean hasDefaultOrOverridePermission(String type, int mask);

    boolean getAuthorizationEnabled();

    void setAuthorizationEnabled(boolean enabled);
}
