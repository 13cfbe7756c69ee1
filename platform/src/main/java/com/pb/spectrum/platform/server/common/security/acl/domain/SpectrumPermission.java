/*
 * Extends Spring Security's base permissions with an execute bit and converts between permission
 * collections and int masks. createMask ORs the masks together. parseMask checks a mask against
 * the fixed ALL list, so only these six bits are recognised.
 */
package com.pb.spectrum.platform.server.common.security.acl.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Permission;

/**
 * The platform's permissions: Spring's base permissions (READ 1, WRITE 2, CREATE 4, DELETE 8,
 * ADMINISTRATION 16) plus EXECUTE 32.
 */
public class SpectrumPermission extends BasePermission {

    private static final long serialVersionUID = 1L;

    /**
     * Bit 5 gives mask 32; 'E' is the character this permission shows in printed permission
     * patterns.
     */
    public static final Permission EXECUTE = new SpectrumPermission(1 << 5, 'E');

    /**
     * The order here is the order in which parseMask returns permissions.
     */
    private static final Permission[] ALL = {READ, WRITE, CREATE, DELETE, ADMINISTRATION, EXECUTE};

    protected SpectrumPermission(int mask) {
        super(mask);
    }

    protected SpectrumPermission(int mask, char code) {
        super(mask, code);
    }

    /** The mask holding every given permission; null entries are skipped. */
    public static int createMask(Collection<Permission> permissions) {
        int mask = 0;
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (permission != null) {
                    // Example: READ and EXECUTE give 1 | 32 = 33. Duplicates change nothing, and
                    // an empty or null collection gives 0.
                    mask |= permission.getMask();
                }
            }
        }
        return mask;
    }

    /** The single permissions contained in a mask. */
    public static Permission[] parseMask(int mask) {
        List<Permission> permissions = new ArrayList<Permission>();
        for (Permission permission : ALL) {
            // Example: mask 35 yields READ, WRITE and EXECUTE. Bits outside the six, such as 64,
            // are dropped.
            if ((mask & permission.getMask()) != 0) {
                permissions.add(permission);
            }
        }
        return permissions.toArray(new Permission[permissions.size()]);
    }
}
