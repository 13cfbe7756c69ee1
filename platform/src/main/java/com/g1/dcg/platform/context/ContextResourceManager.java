package com.g1.dcg.platform.context;

import java.io.Serializable;
import java.util.Map;

/** Creates and removes a product's context resources by name. */
public interface ContextResourceManager {
	ContextResource create(String name, Map<String, Serializable> beans);

	void remove(String name);
}
