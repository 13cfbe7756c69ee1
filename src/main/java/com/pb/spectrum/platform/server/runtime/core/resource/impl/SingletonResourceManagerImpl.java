/*
 * Wraps exactly one RemoteBeanResource as a SpectrumResourceManager, so a single published
 * resource can sit in the runtime manager's map like any other manager. Every lookup or create
 * returns that one resource whatever name is asked for. Listing is limited to the resource
 * identifier's name and is filtered by EXECUTE permission when a security manager is set. Updates
 * only change the pool's maximum active count.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.core.component.resource.RemoteBeanResource;
import com.pb.spectrum.platform.server.runtime.core.component.resource.SpectrumResourceManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

public class SingletonResourceManagerImpl implements SpectrumResourceManager {

	private RemoteBeanResource resource;
	private ProductResourceIdentifier resourceId;
	private ProductSecurityManager productSecurityManager;
	private ProductResourceRuntimeManager productResourceRuntimeManager;

	/**
	 * Package-private: instances come from ProductResourceRuntimeManagerImpl.register, which then
	 * sets the security manager and the runtime manager back-reference.
	 */
	SingletonResourceManagerImpl(ProductResourceIdentifier resourceId, RemoteBeanResource resource) {
		this.resourceId = resourceId;
		this.resource = resource;
	}
	public void setProductSecurityManager(ProductSecurityManager securityMgr) {
		this.productSecurityManager = securityMgr;
	}
	public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
		this.productResourceRuntimeManager = productResourceRuntimeManager;
	}
	public void setName(String name) {
		// Not implemented
	}
	public void initialize() {
        // Requires setProductResourceRuntimeManager first; registers the same "DB Resource." type
        // name that listNames checks.
        productResourceRuntimeManager.registerAcls(resourceId.getName());
    }
	public void close() throws ResourceException {
		// Not implemented
	}
	/**
	 * Only returns the {@link RemoteBeanResource} originally created by the module registered with identifier
	 * {@link ProductResourceIdentifier}
	 * @param name the name of the resource
	 */
	@Override
	public RemoteBeanResource get(String name) throws ResourceException {
		// The name argument is ignored, so any name, even one not listed, yields the same
		// resource.
		return resource;
	}
	@Override
	public Collection<String> listNames() throws ResourceException {
        // Starts from a one-element list holding the resource's own name; with no security manager
        // set, that name is returned unfiltered.
        Collection<String> names = new ArrayList<>(Arrays.asList(new String[]{resourceId.getName()}));
        if (productSecurityManager != null) {
            productSecurityManager.filterCollection(
                    names,
                    getAclTypename(),
                    ProductSecurityPermission.EXECUTE,
                    name -> (Serializable) name);
        }
		return names;
	}
	public Collection<Resource> list() throws ResourceException {
		return Arrays.asList(new Resource[]{resource});
	}

    /**
     * Must match the type name built in ProductResourceRuntimeManagerImpl.registerAcls so the
     * permission check finds the registered ACL type.
     */
    private String getAclTypename() {
        return "DB Resource." + resourceId.getName();
    }

	@Override
	public String getDisplayName() {
		return resourceId.getName();
	}
	@Override
	public boolean isSingleton() {
		return true;
	}
	@Override
	public void register(String name, Resource resource) throws ResourceException {
		// Not implemented
	}

	public Resource create(String name, Properties properties) throws ResourceException {
		return resource;
	}

	public void remove(String name) throws ResourceException {
		// Not implemented
	}

	public void update(String name, Properties properties) throws ResourceException {
		//not implemented
	}

	@Override
	public Resource createResource(String name, Map<String, String> properties,
			int maxActive) throws ResourceException {
		// Returns the existing resource instead of building one; the name, properties and
		// maxActive are all unused.
		return resource;
	}
	@Override
	public void updateResource(String name, Map<String, String> properties,
			int maxActive) throws ResourceException {
		// Only maxActive reaches the resource's pool; name and properties are ignored.
		resource.getMetadata().getPool().setMaxActive(maxActive);
	}
	@Override
	public void removeResource(String name) throws ResourceException {
		//not implemented
	}
}
