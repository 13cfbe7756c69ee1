package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Collection;

/**
 * Stores the product resource configurations and the resource managers products register.
 * The temp* operations record a change a product made itself, without sending it back to the
 * runtime as an event.
 */
public interface ProductResourceConfigurationProvider {

    /** The configuration of that resource, or null. */
    ProductResourceConfiguration get(ProductResourceIdentifier id) throws ProductResourceConfigurationException;

    void create(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    void tempCreate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    void tempUpdate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    void tempDelete(ProductResourceIdentifier id) throws ProductResourceConfigurationException;

    /** All stored configurations. */
    Collection<ProductResourceConfiguration> listProductResourceConfigurations();

    Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module) throws ProductResourceConfigurationException;

    void registerResourceManager(ProductResourceManagerRegistration registration);

    void unregisterResourceManager(String product, String module);
}
