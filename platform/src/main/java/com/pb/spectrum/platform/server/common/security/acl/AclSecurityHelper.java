package com.pb.spectrum.platform.server.common.security.acl;

import java.io.Serializable;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.acls.domain.AbstractPermission;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Checks the ACL permissions of the signed-in user through the server's permission evaluator.
 * A null identifier asks for the default permission of the type.
 */
public class AclSecurityHelper {

    private PermissionEvaluator permissionEvaluator;

    public void setPermissionEvaluator(PermissionEvaluator permissionEvaluator) {
        this.permissionEvaluator = permissionEvaluator;
    }

    public boolean hasPermission(Serializable identifier, String type, Permission permission) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && permissionEvaluator.hasPermission(auth, identifier, type, permission);
    }

    /** The mask of all permissions the signed-in user has on the object. */
    public int getPermissions(String type, String identifier) {
        int mask = 0;
        for (int bit = 0; bit < 31; bit++) {
            int m = 1 << bit;
            if (hasPermission(identifier, type, new AbstractPermission(m) { })) {
                mask |= m;
            }
        }
        return mask;
    }
}
