package com.pb.spectrum.platform.server.runtime.core.context;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.ApplicationContext;

import com.g1.dcg.platform.context.ContextResource;

/**
 * Creates and removes named child Spring contexts built from a product's XML resource.
 */
public interface ApplicationContextResourceManager {

    /**
     * Builds a context from resourceName under parentContext, with the given beans registered
     * first, and keeps it under (name, resourceName, productName).
     */
    ContextResource create(String name, String resourceName, String productName,
            Map<String, Serializable> beans, ApplicationContext parentContext);

    /** Closes and forgets the context kept under that key, if any. */
    void remove(String name, String resourceName, String productName);
}
