/*
 * Fills Securable objects with the names of the permissions the ACL helper reports for them. Both
 * the helper and a mask-to-name map are injected by setters and must be set before either
 * setPermissions overload runs. The collection overload hands each Securable element to the
 * single-object one, which reads an int mask, splits it into Permission objects and translates
 * each through the map.
 */
package com.pb.spectrum.platform.server.config.rest.managers;

import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.acls.model.Permission;

public class SecurableUtil {
    private AclSecurityHelper aclSecurityHelper;
    /**
     * Keyed by a single permission's mask value, as returned by Permission.getMask.
     */
    private Map<Integer, String> permissionStrings;

    public void setPermissionStrings(Map<Integer, String> strings) {
        this.permissionStrings = strings;
    }

    public void setAclSecurityHelper(AclSecurityHelper helper) {
        this.aclSecurityHelper = helper;
    }

    public void setPermissions(Securable securable) {
        if (securable != null) {
            // An object lacking a type or identifier is left unchanged rather than queried.
            if (securable.getType() == null) return;
            if (securable.getIdentifier() == null) return;
            int permissionMask = this.aclSecurityHelper.getPermissions(securable.getType(), securable.getIdentifier().toString());
            Permission[] permissions = SpectrumPermission.parseMask(permissionMask);
            Set<String> permissionValues = new HashSet<String>();
            for (Permission perm : permissions) {
                // Collected into a Set, so two masks mapped to the same name yield one entry.
                permissionValues.add(permissionStrings.get(perm.getMask()));
            }
            securable.setPermissions(permissionValues);
        }
    }

    /**
     * A null collection is ignored and elements that are not Securable are skipped.
     */
    public void setPermissions(Collection<?> objects) {
        if (objects != null) {
            for (Object obj : objects) {
                if (obj instanceof Securable) {
                    Securable sec = (Securable) obj;
                    setPermissions(sec);
                }
            }
        }
    }
}
