package com.g1.dcg.platform.context;

/** A named set of beans built for a product; close releases them. */
public interface ContextResource {
	String getName();

	Object getResource(String name);

	void close();
}
