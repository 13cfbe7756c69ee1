/*
 * Declares how product resource configurations, each keyed by product, module and name, are
 * listed, checked, created, changed and removed, and how the manager registrations that label them
 * are read. Every listing and change can fail with the checked
 * ProductResourceConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistrations;

import java.util.Collection;

/**
 * The product resource configurations (database resource pools of product modules) and the
 * product modules registered to manage them.
 */
public interface ProductResourceConfigurationManager {

    ProductResourceManagerRegistrations getProductResourceManagerRegistrations();

    Collection<ProductResourceConfiguration> listProductResourceConfigurations() throws ProductResourceConfigurationException;

    /**
     * Narrows the listing to the configurations of one product module.
     */
    Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module) throws ProductResourceConfigurationException;

    /**
     * Lighter than the configurations: a descriptor carries the identifier and the display labels,
     * not the pool settings.
     */
    Collection<ProductResourceDescriptor> listProductResourceDescriptors(String product, String module) throws ProductResourceConfigurationException;

    /**
     * Takes the three parts of an identifier separately, so callers need not build a
     * ProductResourceIdentifier.
     */
    boolean isProductResourceConfigurationExist(String product, String module, String name) throws ProductResourceConfigurationException;

    void create(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    void update(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    /**
     * Removal needs only the identifier, not a full configuration.
     */
    void delete(ProductResourceIdentifier id) throws ProductResourceConfigurationException;
}
