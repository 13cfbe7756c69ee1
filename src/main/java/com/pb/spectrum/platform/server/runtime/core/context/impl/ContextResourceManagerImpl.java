/*
 * Fills in the resource name, product name and parent context fixed at construction, so a product
 * passes only the name of each context and, on create, the beans to register. The shared manager
 * does the building and keeping.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.ApplicationContext;

import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;

/**
 * A product's view of the application context resource manager, bound to one XML resource, one
 * product and the product's context as parent.
 */
public class ContextResourceManagerImpl implements ContextResourceManager {

    private final String resourceName;
    private final String productName;
    private final ApplicationContextResourceManager manager;
    private final ApplicationContext parentContext;

    public ContextResourceManagerImpl(String resourceName, String productName,
            ApplicationContextResourceManager manager, ApplicationContext parentContext) {
        this.resourceName = resourceName;
        this.productName = productName;
        this.manager = manager;
        this.parentContext = parentContext;
    }

    @Override
    public ContextResource create(String name, Map<String, Serializable> beans) {
        // The kept key is (name, resourceName, productName), so products using the same name do
        // not collide. A create and a remove with the same name on this instance address the same
        // entry.
        return manager.create(name, resourceName, productName, beans, parentContext);
    }

    @Override
    public void remove(String name) {
        // Removing a name with no entry is passed on as is; the manager's contract is to do
        // nothing then.
        manager.remove(name, resourceName, productName);
    }
}
