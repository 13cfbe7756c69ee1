/*
 * Declares the runtime side of product resource handling. It keeps resource managers keyed by
 * product and module, lets callers look up stored resource configurations, publishes individual
 * resources into those managers, and sets up access-control entries per resource name.
 */
package com.pb.spectrum.platform.server.runtime.core.resource;

import com.g1.dcg.component.resource.Resource;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.component.resource.SpectrumResourceManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ResourceManagerIdentifier;

import java.util.Collection;

/**
 * Maintains the registered {@link SpectrumResourceManager}s and the resources published to them.
 */
public interface ProductResourceRuntimeManager extends ProductResourceRuntimePublisher {

    /**
     * Returns the stored configurations for one product and module, with lookup failures reported
     * as ProductResourceRuntimeException.
     */
    public Collection<ProductResourceConfiguration> getProductResourceConfigurations(String product, String module) throws ProductResourceRuntimeException;

    /**
     * Registers a new resource manager. If a resource manager is already registered with the same identifier, then that
     * manager is replaced and its resources are moved to the newly-registered manager.
     * @param id
     * @param resourceManager
     * @throws ProductResourceRuntimeException
     */
    public void register(ResourceManagerIdentifier id, SpectrumResourceManager resourceManager) throws ProductResourceRuntimeException;
    /**
     * Drops the manager for the identifier and withdraws its product and module registration.
     */
    public void unregister(ResourceManagerIdentifier id);

    /**
     *
     * @param id
     * @param resource
     * @return true if the resource was registered in a resource manager, or false if a singleton was published.
     * @throws ProductResourceRuntimeException
     */
    public boolean register(ProductResourceIdentifier id, Resource resource) throws ProductResourceRuntimeException;
    /**
     * Registers the access-control type for a resource by name, so that permission checks on that
     * resource have a type to test against.
     */
    public void registerAcls(String resourceName);

}
