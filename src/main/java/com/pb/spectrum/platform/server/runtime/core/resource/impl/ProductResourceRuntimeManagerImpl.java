/*
 * Routes resource configuration events and resource registrations to the SpectrumResourceManager
 * kept for each product and module pair. Managers live in one map keyed by
 * ResourceManagerIdentifier. Create, update and delete events build that key from the event's
 * resource identifier and fail when no manager is present, so managers must be registered before
 * events for their resources arrive. Registering a manager also announces it to the configuration
 * provider, and a manager that replaces another inherits its resources. Singleton resources get
 * their own SingletonResourceManagerImpl, with ACL entries registered as it is created.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ModuleRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceEvent;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceManagerRegistration;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.resource.RemoteBeanResource;
import com.pb.spectrum.platform.server.runtime.core.component.resource.SpectrumResourceManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * It is assumed that the Resource Manager will be registered and made available by the runtime system prior to
 * {@link ProductResourceEvent}s being published for its resources.
 */
public class ProductResourceRuntimeManagerImpl implements ProductResourceRuntimeManager {

	/**
	 * Logged under the interface's name, so log configuration for this output targets
	 * ProductResourceRuntimeManager rather than this class.
	 */
	private static final Log log = LogFactory.getLog(ProductResourceRuntimeManager.class);
	private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private ProductSecurityManager productSecurityManager;
    private AclConfigurationProvider aclConfigurationProvider;
	/**
	 * Holds one manager per product and module; a later put under the same key replaces the
	 * earlier one.
	 */
	private Map<ResourceManagerIdentifier, SpectrumResourceManager> resourceManagers = new HashMap<ResourceManagerIdentifier, SpectrumResourceManager>();

    /**
	 * Set the Product Resource Configuration Provider
	 * @param configProvider The Product Resource Configuration Provider
	 */
	public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider configProvider) {
		this.productResourceConfigurationProvider = configProvider;
	}

    public void setProductSecurityManager(ProductSecurityManager mgr) {
        this.productSecurityManager = mgr;
    }

    /**
	 * Provider for Acl configurations
	 * @param aclConfigurationProvider the Acl Configuration Provider
	 */
	public void setAclConfigurationProvider(AclConfigurationProvider aclConfigurationProvider) {
		this.aclConfigurationProvider = aclConfigurationProvider;
	}

	/**
	 * {@inheritDoc}
	 * @throws ProductResourceRuntimeException if the resource manager fails or cannot be found
	 */
	public void handleEvent(ProductResourceEvent event) throws ProductResourceRuntimeException {
		// Each event type maps to one manager call; DELETE needs only the configuration's
		// identifier, and any other type is ignored.
		assert (event!=null);
		switch (event.getEventType()) {
			case CREATE:
				productResourceCreated(event.getConfiguration());
				break;
			case UPDATE:
				productResourceUpdated(event.getConfiguration());
				break;
			case DELETE:
				productResourceDeleted(event.getConfiguration().getId());
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the configured resource in its resource manager
	 * @param resourceConfiguration the configuration to add
	 * @throws ProductResourceRuntimeException if the resource manager fails or cannot be found
	 */
	private void productResourceCreated(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException {
		ProductResourceIdentifier configId = resourceConfiguration.getId();
		// The manager key uses only product and module, and the resource name is passed to the
		// manager. For example, product P, module M, name N goes to the manager under (P, M) as
		// resource N.
		ResourceManagerIdentifier id = new ResourceManagerIdentifier(configId.getProduct(), configId.getModule());
		try {
			// getResourceManager throws before any manager call if no manager is registered for
			// the key, and a ResourceException from the manager is wrapped so callers see one
			// exception type.
			getResourceManager(id).createResource(configId.getName(), resourceConfiguration.getProperties(), resourceConfiguration.getMaxActive());
		} catch (ResourceException e) {
			throw new ProductResourceRuntimeException(e);
		}
		if(log.isDebugEnabled()) {
			log.debug("Created "+resourceConfiguration);
		}
	}

	/**
	 * Updates the configured resource in its resource manager
	 * @param resourceConfiguration the configuration to modify
	 * @throws ProductResourceRuntimeException if the resource manager fails or cannot be found
	 */
	private void productResourceUpdated(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException {
		ProductResourceIdentifier configId = resourceConfiguration.getId();
		ResourceManagerIdentifier id = new ResourceManagerIdentifier(configId.getProduct(), configId.getModule());
		try {
			// Same lookup as creation, passing the new properties and maximum active count for the
			// manager to apply.
			getResourceManager(id).updateResource(configId.getName(), resourceConfiguration.getProperties(), resourceConfiguration.getMaxActive());
		} catch (ResourceException e) {
			throw new ProductResourceRuntimeException(e);
		}
		if(log.isDebugEnabled()) {
			log.debug("Updated "+resourceConfiguration);
		}
	}

	/**
	 * Removes the resource with the given identifier from its resource manager
	 * @param configId the resource to delete
	 */
	private void productResourceDeleted(ProductResourceIdentifier configId) throws ProductResourceRuntimeException {
		ResourceManagerIdentifier id = new ResourceManagerIdentifier(configId.getProduct(), configId.getModule());
		try {
			// Fails the same way as creation when no manager is registered for the product and
			// module.
			getResourceManager(id).removeResource(configId.getName());
		} catch (ResourceException e) {
			throw new ProductResourceRuntimeException(e);
		}
		if(log.isDebugEnabled()) {
			log.debug(configId+" was deleted");
		}
	}

	/**
	 * {@inheritDoc}
	 * @throws ProductResourceRuntimeException
	 */
	@Override
	public Collection<ProductResourceConfiguration> getProductResourceConfigurations(String product, String module) throws ProductResourceRuntimeException {
		try {
			// Reads straight from the configuration provider; nothing is cached here.
			return productResourceConfigurationProvider.listProductResourceConfigurations(product, module);
		} catch (ProductResourceConfigurationException e) {
			throw new ProductResourceRuntimeException(e);
		}
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean register(ProductResourceIdentifier id, Resource resource) throws ProductResourceRuntimeException {
		// Stays false on the singleton path, which is how callers tell a singleton publication
		// from a registration in an existing manager.
		boolean registered = false;
		ResourceManagerIdentifier resourceManagerId = new ResourceManagerIdentifier(id.getProduct(), id.getModule());
		SpectrumResourceManager resourceManager = resourceManagers.get(resourceManagerId);
		// The singleton path is taken when no manager exists for the product and module, or
		// whenever the resource is a RemoteBeanResource even if a manager exists. In that case the
		// existing manager is replaced in the map and its resources are not carried over.
		if((resourceManager==null)||(resource instanceof RemoteBeanResource)) {
			// Resource of type Singleton: it is published through its own Singleton ResourceManager, which replaces
			// any manager registered under the same identifier
            SingletonResourceManagerImpl singletonResourceManager = new SingletonResourceManagerImpl(id, (RemoteBeanResource)resource);
            singletonResourceManager.setProductSecurityManager(this.productSecurityManager);
            singletonResourceManager.setProductResourceRuntimeManager(this);
            // ACLs are registered under the display name, which is the resource name, matching the
            // type SingletonResourceManagerImpl checks when filtering listNames.
            registerAcls(singletonResourceManager.getDisplayName());
            resourceManagers.put(resourceManagerId, singletonResourceManager);
			ProductResourceManagerRegistration productResourceManagerRegistration = new ProductResourceManagerRegistration(id.getProduct(), id.getProduct());
			productResourceManagerRegistration.addModule(new ModuleRegistration(id.getModule(), singletonResourceManager.getDisplayName(), singletonResourceManager.isSingleton()));
			// Announces the new manager to the configuration provider, flagged as a singleton
			// through isSingleton.
			productResourceConfigurationProvider.registerResourceManager(productResourceManagerRegistration);
		} else {
			try {
				// Normal path: the resource joins the manager already registered for its product
				// and module under its own name.
				resourceManager.register(id.getName(), resource);
				registered = true;
			} catch (ResourceException e) {
				throw new ProductResourceRuntimeException(e);
			}
		}
		return registered;
	}

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void registerAcls(String resourceName) {
        // Both calls use the type name "DB Resource." plus the resource name, so a resource named
        // Orders gets "DB Resource.Orders"; the numeric arguments are passed through to the ACL
        // provider as given.
        this.aclConfigurationProvider.registerType("DB Resource."+resourceName, 47, true);
        this.aclConfigurationProvider.setSidDefaults("integrator", false, "DB Resource."+resourceName, 32);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void register(ResourceManagerIdentifier id, SpectrumResourceManager resourceManager) throws ProductResourceRuntimeException {
		// put returns the manager previously stored under the same key, or null on first
		// registration, and that result decides below whether resources are moved.
		SpectrumResourceManager existingManager = this.resourceManagers.put(id, resourceManager);
		ProductResourceManagerRegistration productResourceManagerRegistration = new ProductResourceManagerRegistration(id.getProduct(), id.getProduct());
		productResourceManagerRegistration.addModule(new ModuleRegistration(id.getModule(), resourceManager.getDisplayName(), resourceManager.isSingleton()));
		// The provider is told about the new manager before any resources are copied. If copying
		// then fails, the new manager stays in the map and registered, holding only the resources
		// copied up to that point.
		productResourceConfigurationProvider.registerResourceManager(productResourceManagerRegistration);
		// If an existing manager is found for this key, then add all the registered names to the new resource manager
		if(existingManager!=null) {
			try {
				// Each name from the old manager is looked up and registered under the same name
				// in the new one; an old manager listing "a" and "b" leads to register("a", ...)
				// then register("b", ...). The old manager is not closed here.
				for(String existingResourceName : existingManager.listNames()) {
					Resource existingResource = existingManager.get(existingResourceName);
					resourceManager.register(existingResourceName, existingResource);
				}
			} catch(ResourceException e) {
				throw new ProductResourceRuntimeException(e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void unregister(ResourceManagerIdentifier id) {
		// Removing an unknown identifier leaves the map unchanged, but the provider is still asked
		// to unregister the product and module.
		resourceManagers.remove(id);
		productResourceConfigurationProvider.unregisterResourceManager(id.getProduct(), id.getModule());
	}

	private SpectrumResourceManager getResourceManager(ResourceManagerIdentifier id) throws ProductResourceRuntimeException {
		SpectrumResourceManager rm = this.resourceManagers.get(id);
		// A missing manager becomes a message-key exception with the product and module as
		// parameters, rather than a null return.
		if(rm==null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("product", id.getProduct());
			params.put("module", id.getModule());
			throw new ProductResourceRuntimeException("pb.database.resources.managers.error.noManagerFound", params);
		} else {
			return rm;
		}
	}


}
