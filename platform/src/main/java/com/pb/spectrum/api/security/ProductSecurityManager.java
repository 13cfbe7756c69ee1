package com.pb.spectrum.api.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Function;

/** Checks the signed-in user's permissions on the entities of a product's secured types. */
public interface ProductSecurityManager {
	boolean hasPermission(Serializable id, String type, ProductSecurityPermission permission);

	/** Removes from the collection the items whose id the user lacks the permission on. */
	<T> void filterCollection(Collection<T> items, String type, ProductSecurityPermission permission, Function<T, Serializable> idOf);
}
