/*
 * Answers product permission checks by turning each ProductSecurityPermission into a
 * SpectrumPermission and asking the injected AclSecurityHelper; filterCollection repeats that
 * check for each item and drops the items that fail.
 */
package com.pb.spectrum.api.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Function;

import org.springframework.security.acls.model.Permission;

import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;

/** Checks product permissions of the signed-in user against the server's ACL configuration. */
public class ProductSecurityManagerImpl implements ProductSecurityManager {

	private AclSecurityHelper aclSecurityHelper;

	/**
	 * Both checks call the helper with no null guard, so it must be set before either one runs.
	 */
	public void setAclSecurityHelper(AclSecurityHelper aclSecurityHelper) {
		this.aclSecurityHelper = aclSecurityHelper;
	}

	@Override
	public boolean hasPermission(Serializable id, String type, ProductSecurityPermission permission) {
		return aclSecurityHelper.hasPermission(id, type, toPermission(permission));
	}

	@Override
	public <T> void filterCollection(Collection<T> items, String type, ProductSecurityPermission permission, Function<T, Serializable> idOf) {
		// Converted once rather than once per item; idOf gives the id that the ACL lookup uses for
		// each element, and items must be modifiable.
		Permission p = toPermission(permission);
		items.removeIf(item -> !aclSecurityHelper.hasPermission(idOf.apply(item), type, p));
	}

	/**
	 * MODIFY maps to WRITE and the others map to the permission of the same name, with EXECUTE
	 * reached through the default branch; a null permission throws NullPointerException from the
	 * switch.
	 */
	private static Permission toPermission(ProductSecurityPermission permission) {
		switch (permission) {
		case READ:
			return SpectrumPermission.READ;
		case CREATE:
			return SpectrumPermission.CREATE;
		case MODIFY:
			return SpectrumPermission.WRITE;
		case DELETE:
			return SpectrumPermission.DELETE;
		default:
			return SpectrumPermission.EXECUTE;
		}
	}
}
