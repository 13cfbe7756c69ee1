package com.g1.dcg.platform.context;

import org.springframework.context.ApplicationContext;

/** Gives a product a context resource manager bound to one XML resource and a parent context. */
public interface ContextResourceManagerFactory {
	ContextResourceManager create(String resourceName, String productName, ApplicationContext parentContext);
}
