package com.g1.dcg.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.Versionable;

/** A named, configured instance of a product resource whose beans are looked up by name. */
public interface Resource extends Versionable, Expirable {
	Object get(String name);
}
