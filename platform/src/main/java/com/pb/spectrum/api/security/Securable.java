package com.pb.spectrum.api.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** An entity sent to clients with the permissions the signed-in user holds on it. */
public abstract class Securable {

	private Set<String> permissions = new HashSet<String>();

	/** The id of the entity in its ACL type. */
	public abstract Serializable getIdentifier();

	/** The ACL type of the entity. */
	public abstract String getType();

	public Set<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}
}
