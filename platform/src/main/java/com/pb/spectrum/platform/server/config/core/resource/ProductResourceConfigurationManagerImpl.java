/*
 * Holds three maps guarded by this object's monitor: local configurations by identifier, remote
 * configurations by server id, and module registrations by product. create, update and delete
 * check the local map, pass the change to the runtime manager when the product and module are
 * registered, and store it only if that call did not throw. The temp methods write to the local
 * map without any runtime call. Reads merge local and remote entries through all(), with local
 * first, and return copies.
 */
package com.pb.spectrum.platform.server.config.core.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.config.api.resource.ModuleRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEvent;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistrations;
import com.pb.spectrum.platform.server.config.api.resource.RemoteProductResourceConfigurationProcessor;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

/**
 * The product resource configurations in memory by identifier, and the registered resource managers;
 * manager changes also go to the runtime, temp* changes come from the runtime and are only recorded.
 * Those of remote servers are kept apart by server and listed after the local ones (a local one of
 * the same identifier wins); they are read only here.
 */
public class ProductResourceConfigurationManagerImpl implements ProductResourceConfigurationManager, ProductResourceConfigurationProvider,
        RemoteProductResourceConfigurationProcessor {

    /**
     * Insertion order is kept, and put on an existing key keeps its place, so an updated resource
     * stays where it was first listed.
     */
    private final Map<ProductResourceIdentifier, ProductResourceConfiguration> configurations = new LinkedHashMap<>();
    /**
     * Each value is a list copied when the server's resources arrive; the next update for that
     * server replaces it whole.
     */
    private final Map<String, Collection<ProductResourceConfiguration>> remoteConfigurations = new LinkedHashMap<>();
    /**
     * notifyRuntime looks here to decide whether a configuration's product and module have a
     * manager to tell.
     */
    private final Map<String, ProductResourceManagerRegistration> registrations = new LinkedHashMap<>();
    /**
     * While this is null, notifyRuntime returns at once and changes are only stored.
     */
    private ProductResourceRuntimeManager productResourceRuntimeManager;

    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
        this.productResourceRuntimeManager = productResourceRuntimeManager;
    }

    /**
     * Wraps a copy of the map, so callers cannot add or remove products here; the registration
     * objects in it are the ones this class keeps changing.
     */
    public synchronized ProductResourceManagerRegistrations getProductResourceManagerRegistrations() {
        ProductResourceManagerRegistrations result = new ProductResourceManagerRegistrations();
        result.setProductResourceManagerRegistrations(new LinkedHashMap<>(registrations));
        return result;
    }

    /**
     * Local configurations come first, then remote ones whose identifier no local one uses.
     */
    public synchronized Collection<ProductResourceConfiguration> listProductResourceConfigurations() {
        List<ProductResourceConfiguration> list = new ArrayList<>();
        for (ProductResourceConfiguration configuration : all().values()) {
            list.add(copy(configuration));
        }
        return list;
    }

    /**
     * A null product or module matches nothing, because equals(null) is false.
     */
    public synchronized Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module) {
        List<ProductResourceConfiguration> list = new ArrayList<>();
        for (ProductResourceConfiguration configuration : all().values()) {
            if (configuration.getId().getProduct().equals(product) && configuration.getId().getModule().equals(module)) {
                list.add(copy(configuration));
            }
        }
        return list;
    }

    /**
     * Both labels depend only on the arguments, so every descriptor in the result gets the same
     * product and module labels.
     */
    public synchronized Collection<ProductResourceDescriptor> listProductResourceDescriptors(String product, String module) {
        // One snapshot of the registrations serves every descriptor in the loop.
        ProductResourceManagerRegistrations labels = getProductResourceManagerRegistrations();
        List<ProductResourceDescriptor> list = new ArrayList<>();
        // Calling another synchronized method here is fine because Java monitors are reentrant.
        for (ProductResourceConfiguration configuration : listProductResourceConfigurations(product, module)) {
            ProductResourceDescriptor descriptor = new ProductResourceDescriptor();
            descriptor.setId(configuration.getId());
            descriptor.setProductLabel(labels.getProductLabel(product));
            descriptor.setModuleLabel(labels.getModuleLabel(product, module));
            list.add(descriptor);
        }
        return list;
    }

    /**
     * Unlike get and the listings, this checks only the local map. Example: a resource (P, M, R)
     * known only from a remote server is listed, but this returns false for it.
     */
    public synchronized boolean isProductResourceConfigurationExist(String product, String module, String name) {
        return configurations.containsKey(new ProductResourceIdentifier(product, module, name));
    }

    /**
     * Builds the whole merged map for one lookup, so a local entry hides a remote one with the
     * same identifier. Returns null when neither map has the id.
     */
    public synchronized ProductResourceConfiguration get(ProductResourceIdentifier id) {
        ProductResourceConfiguration configuration = all().get(id);
        return configuration == null ? null : copy(configuration);
    }

    /**
     * A remote-only configuration with the same identifier does not block creation; once created,
     * the local one hides it in reads.
     */
    public synchronized void create(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        if (configurations.containsKey(checkId(configuration))) {
            throw new ProductResourceConfigurationException("Resource " + configuration.getId() + " already exists");
        }
        // The runtime is told before the map changes, so if it throws, nothing is stored.
        notifyRuntime(ProductResourceEvent.EventType.CREATE, configuration);
        configurations.put(configuration.getId(), configuration);
    }

    /**
     * Only local configurations can be updated, since a remote-only identifier fails the
     * containsKey check.
     */
    public synchronized void update(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        if (!configurations.containsKey(checkId(configuration))) {
            throw new ProductResourceConfigurationException("Resource " + configuration.getId() + " does not exist");
        }
        notifyRuntime(ProductResourceEvent.EventType.UPDATE, configuration);
        // Stores the caller's object itself, not a copy.
        configurations.put(configuration.getId(), configuration);
    }

    /**
     * The stored configuration is fetched so the runtime event carries the whole configuration,
     * not just the identifier.
     */
    public synchronized void delete(ProductResourceIdentifier id) throws ProductResourceConfigurationException {
        ProductResourceConfiguration configuration = configurations.get(id);
        if (configuration == null) {
            throw new ProductResourceConfigurationException("Resource " + id + " does not exist");
        }
        // As in create, the entry is removed only after the runtime has accepted the deletion.
        notifyRuntime(ProductResourceEvent.EventType.DELETE, configuration);
        configurations.remove(id);
    }

    /**
     * Only the identifier is checked; an existing entry is overwritten, and the runtime is not
     * called.
     */
    public synchronized void tempCreate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        configurations.put(checkId(configuration), configuration);
    }

    /**
     * Behaves exactly like tempCreate, so it also stores a configuration that did not exist
     * before.
     */
    public synchronized void tempUpdate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        configurations.put(checkId(configuration), configuration);
    }

    /**
     * Does nothing when the id is absent.
     */
    public synchronized void tempDelete(ProductResourceIdentifier id) {
        configurations.remove(id);
    }

    /** Adds the modules of the registration to those already registered for its product. */
    public synchronized void registerResourceManager(ProductResourceManagerRegistration registration) {
        // The label of the product's first registration is kept, and later registrations for that
        // product only add modules.
        ProductResourceManagerRegistration existing = registrations.get(registration.getProduct());
        if (existing == null) {
            existing = new ProductResourceManagerRegistration(registration.getProduct(), registration.getLabel());
            registrations.put(registration.getProduct(), existing);
        }
        for (ModuleRegistration module : registration.getModules().values()) {
            existing.addModule(module);
        }
    }

    /**
     * Unknown products and modules are ignored. A product whose last module goes is dropped, so it
     * stops appearing in the registrations and notifyRuntime skips its resources.
     */
    public synchronized void unregisterResourceManager(String product, String module) {
        ProductResourceManagerRegistration existing = registrations.get(product);
        if (existing != null) {
            existing.getModules().remove(module);
            if (existing.getModules().isEmpty()) {
                registrations.remove(product);
            }
        }
    }

    public synchronized void updateRemoteProductResources(Collection<ProductResourceConfiguration> configurations, RemoteServer remoteServer) {
        // Replaces that server's list rather than merging. The list copy keeps later changes to
        // the caller's collection out of this map.
        remoteConfigurations.put(remoteServer.getId(), new ArrayList<>(configurations));
    }

    public synchronized void removeRemoteProductResources(RemoteServer remoteServer) {
        remoteConfigurations.remove(remoteServer.getId());
    }

    /** The local configurations, then those of remote servers whose identifier no local one has. */
    private Map<ProductResourceIdentifier, ProductResourceConfiguration> all() {
        // Starting from a copy of the local map lets putIfAbsent add only identifiers that are not
        // local. Between remote servers, the one whose id entered remoteConfigurations first wins.
        // Example: servers A then B both send (P, M, R), and A's copy is used.
        Map<ProductResourceIdentifier, ProductResourceConfiguration> all = new LinkedHashMap<>(configurations);
        for (Collection<ProductResourceConfiguration> remote : remoteConfigurations.values()) {
            for (ProductResourceConfiguration configuration : remote) {
                all.putIfAbsent(configuration.getId(), configuration);
            }
        }
        return all;
    }

    /** Readers get copies, so a change counts only once it is saved. */
    private static ProductResourceConfiguration copy(ProductResourceConfiguration configuration) {
        // Builds a new identifier from the three parts and copies max-active. A null properties
        // map becomes an empty one.
        ProductResourceIdentifier id = configuration.getId();
        ProductResourceConfiguration copy = new ProductResourceConfiguration(new ProductResourceIdentifier(id.getProduct(), id.getModule(), id.getName()),
                configuration.getProperties() == null ? new HashMap<>() : configuration.getProperties());
        copy.setMaxActive(configuration.getMaxActive());
        return copy;
    }

    private static ProductResourceIdentifier checkId(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        ProductResourceIdentifier id = configuration.getId();
        // All three parts must be non-null; empty strings pass.
        if (id == null || id.getProduct() == null || id.getModule() == null || id.getName() == null) {
            throw new ProductResourceConfigurationException("A resource needs a product, a module and a name");
        }
        return id;
    }

    /** The runtime creates, updates and removes the resource in the module's resource manager. */
    private void notifyRuntime(ProductResourceEvent.EventType type, ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        ProductResourceIdentifier id = configuration.getId();
        ProductResourceManagerRegistration product = registrations.get(id.getProduct());
        // Without a runtime manager, or without a registration for this product and module, the
        // change is stored without telling the runtime.
        if (productResourceRuntimeManager == null || product == null || !product.getModules().containsKey(id.getModule())) {
            return;
        }
        try {
            productResourceRuntimeManager.handleEvent(new ProductResourceEvent(type, configuration));
        } catch (RuntimeException e) {
            // A runtime exception is turned into the checked configuration exception, so create,
            // update and delete stop before the map changes.
            throw new ProductResourceConfigurationException(e.getMessage(), e);
        }
    }
}
