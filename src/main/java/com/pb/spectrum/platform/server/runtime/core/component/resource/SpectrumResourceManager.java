package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;

import java.util.Map;

/**
 * This interface extends the <code>ResourceManager</code> interface
 * to cleanly support having multiple <code>ResourceManager</code>s.
 */
public interface SpectrumResourceManager extends ResourceManager {

    /**
     * Gets the display name of this ResourceManager.
     *
     * @return the display name
     */
    String getDisplayName();

    /**
     * Returns whether or not we're allowed to have more than one
     * instance of this ResourceManager.
     *
     * @return the status of the singleton
     */
    boolean isSingleton();

    /**
     * Method to register the resource with the given name.
     *
     * @param name     The logical name of the resource
     * @param resource The resource to be registered.
     * @throws ResourceException If the resource failed to be registered for some unforseen reason.
     */
    void register(String name, Resource resource) throws ResourceException;

    /**
     * Method to create a resource instance given the name and properties.
     *
     * @param name       The identifier for the resource instance.
     * @param properties The resource specific properites for the resource instance.
     * @param maxActive  The max Active limit on the resource instance
     * @return The resource instance.
     */
    Resource createResource(String name, Map<String, String> properties, int maxActive) throws ResourceException;

    /**
     * Method to update a resource instance given the name and properties.
     *
     * @param name       The identifier for the resource instance.
     * @param properties The resource specific properites for the resource instance.
     * @param maxActive  The max Active limit on the resource instance
     */
    void updateResource(String name, Map<String, String> properties, int maxActive) throws ResourceException;

    /**
     * Method to remove the resource
     *
     * @param name The identifier for the resource instance to be removed.
     * @throws ResourceException component failure with an embedded cause.
     */
    void removeResource(String name) throws ResourceException;
}
