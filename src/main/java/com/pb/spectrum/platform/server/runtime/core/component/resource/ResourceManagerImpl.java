/*
 * Keeps a registry of named resources for one product under one manager name, builds them through
 * a lifecycle controller and releases them through it. After the setters are called, initialize
 * registers this manager with the runtime manager and builds every configured resource; resources
 * that fail to build are kept, by name, with their root-cause message in a second map, so that get
 * reports the failure instead of returning a resource. The two maps are changed under the write
 * lock, and get reads them under the read lock after a permission check. close unregisters the
 * manager and closes every resource.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.Expirable;
import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ResourceManagerIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Also reports version and expiration data aggregated from each registered resource.
 */
public class ResourceManagerImpl implements SpectrumResourceManager, Versionable, Expirable {

    private static final Log log = LogFactory.getLog(ResourceManagerImpl.class);

    /**
     * Used as the registry key whenever setName is never called.
     */
    private static final String DEFAULT_NAME = "ResourceManager";

    // registry key
    private String name = DEFAULT_NAME;

    /**
     * Used as the suffix of the ACL type name and, when set, as the name in version info.
     */
    private String displayName;

    // factory to make the resources
    private ResourceLifecycleController resourceController;

    // locking
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    // registry entries
    private ConcurrentMap<String, Resource> resources = new ConcurrentHashMap<>();

    /**
     * Maps a resource name to the root-cause message from its failed creation; register and
     * unregisterResource clear the entry.
     */
    private ConcurrentMap<String, String> problemResources = new ConcurrentHashMap<>();

    /**
     * Holds this manager's registration under (product, name) and supplies the configurations
     * loaded by initialize.
     */
    private ProductResourceRuntimeManager productResourceRuntimeManager;

    private String product;

    /**
     * Read only by the deprecated create, remove and update methods.
     */
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;

    /**
     * Consulted by get for each lookup and by listNames to filter names.
     */
    private ProductSecurityManager productSecurityManager;

    /**
     * Set the name that this ResourceManager should be registered under.
     *
     * @param name the name under which to register
     */
    public void setName(String name) {
        // The name is paired with product in the ResourceManagerIdentifier used to register and
        // unregister this manager.
        this.name = name;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Set the factory which will create the Resources.
     *
     * @param resourceFactory the resource factory
     */
    public void setResourceFactory(ResourceLifecycleController resourceFactory) {
        this.resourceController = resourceFactory;
    }

    /**
     * Set the ProductResourceRuntimeManager which will enable this ResourceManager
     * to register itself in the system.
     *
     * @param runtimeMgr the product resource runtime manager
     */
    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager runtimeMgr) {
        this.productResourceRuntimeManager = runtimeMgr;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider configProvider) {
        this.productResourceConfigurationProvider = configProvider;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    /**
     * A failing configuration does not abort the loop: its message goes into problemResources and
     * the other configurations still load. Only a ProductResourceRuntimeException from registering
     * or listing configurations escapes, wrapped as a ResourceException.
     */
    public void initialize()
            throws ResourceException {
        productResourceRuntimeManager.registerAcls(displayName);

        if (resourceController == null) {
            throw new ResourceException("No resource controller configured for ResourceManager");
        }

        if (productResourceRuntimeManager == null) {
            throw new ResourceException("No product resource manager configured for ResourceManager");
        }

        try {
            // register this resourceManager so that we can load its resources on restart
            productResourceRuntimeManager.register(new ResourceManagerIdentifier(product, this.name), this);

            // look-up all the resources configured for this Product+ResourceManager
            for (ProductResourceConfiguration config : productResourceRuntimeManager.getProductResourceConfigurations(product, this.name)) {
                try {
                    // The configuration's maxActive limit is passed through unchanged to the
                    // controller.
                    Resource resource = this.resourceController.create(config.getId().getName(), config.getAsProperties(), config.getMaxActive());
                    this.resources.put(config.getId().getName(), resource);
                } catch (Exception e) {
                    // The innermost cause is stored because its message is what get later throws
                    // for this name.
                    Throwable cause = getRootCause(e);
                    problemResources.put(config.getId().getName(), cause.getMessage());
                    log.error("Error initializing remote component [" + this.name + "]. Reason: " + cause.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Exception", e);
                    }
                }
            }
        } catch (ProductResourceRuntimeException e) {
            throw new ResourceException(e);
        }
    }

    /**
     * The write lock is reentrant, so unregisterResource can take it again from this thread while
     * close holds it. Other threads cannot read or register until every resource is closed.
     */
    public void close() throws ResourceException {
        this.lock.writeLock().lock();
        try {
            if (this.productResourceRuntimeManager != null) {
                this.productResourceRuntimeManager.unregister(new ResourceManagerIdentifier(product, this.name));
            }

            // make a copy of the keys, since unregistering removes entries from the map
            Collection<String> names = new ArrayList<>(this.resources.keySet());
            for (String name : names) {
                // false makes the controller close each resource rather than remove it.
                unregisterResource(name, false);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Resource createResource(String name, Map<String, String> properties, int maxActive) throws ResourceException {
        // validateName already rejects null and blank names, as a ResourceException.
        validateName(name);
        if (name == null) {
            throw new IllegalArgumentException("name of Resource cannot be null");
        }
        if (properties == null) {
            throw new IllegalArgumentException("properties of Resource cannot be null");
        }
        Resource resource = null;
        // An existing UpdatableResource name is rejected; any other existing resource is returned
        // as is, and its properties and maxActive are ignored.
        if (this.resources.containsKey(name)) {
            resource = this.resources.get(name);
            if (resource instanceof UpdatableResource) {
                throw new ResourceException("Resource already exists by that name: " + name);
            }
        } else {
            resource = this.resourceController.create(name, convert(properties), maxActive);
            Resource existing;
            this.lock.writeLock().lock();
            try {
                existing = this.resources.putIfAbsent(name, resource);
                if (existing == null) {
                    this.problemResources.remove(name);
                }
            } finally {
                this.lock.writeLock().unlock();
            }
            if (existing != null) {
                this.resourceController.close(resource);
                if (existing instanceof UpdatableResource) {
                    throw new ResourceException("Resource already exists by that name: " + name);
                }
                resource = existing;
            }

        }
        return resource;
    }

    @Deprecated
    public Resource create(String resourceName, Properties properties) throws ResourceException {
        try {
            ProductResourceConfiguration config = new ProductResourceConfiguration();
            config.setId(new ProductResourceIdentifier(product, name, resourceName));
            config.setProperties(convert(properties));
            productResourceConfigurationProvider.tempCreate(config);
            return null;
        } catch (ProductResourceConfigurationException e) {
            throw new ResourceException(e);
        }
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public void register(String name, Resource resource) {
        this.lock.writeLock().lock();
        try {
            this.resources.putIfAbsent(name, resource);
            this.problemResources.remove(name);
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public Resource get(String name) throws ResourceException {
        if (name == null) {
            return null;
        }
        if (!this.productSecurityManager.hasPermission(name, this.getAclTypename(), ProductSecurityPermission.EXECUTE) &&
                !this.productSecurityManager.hasPermission(name, this.getAclTypename(), ProductSecurityPermission.READ)) {
            throw new ProductSecurityAccessDeniedException(SecurityHelper.getLoggedInUsername(), name, this.getAclTypename(), ProductSecurityPermission.READ);
        }
        this.lock.readLock().lock();
        try {
            if (problemResources.containsKey(name)) {
                throw new ResourceException(problemResources.get(name));
            }
            return this.resources.get(name);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Only resources whose names pass the EXECUTE filter in listNames are included.
     */
    public Collection<Resource> list() throws ResourceException {
        Collection<Resource> returnValue = new ArrayList<>();
        Collection<String> names = listNames();
        for (String name : names) {
            returnValue.add(this.resources.get(name));
        }
        return returnValue;
    }

    @Override
    public Collection<String> listNames() throws ResourceException {
        Collection<String> names = new ArrayList<>(this.resources.keySet());
        // filterCollection is given a copy of the key set, so the names it drops leave the
        // registry itself unchanged. The lambda casts each name to Serializable for the security
        // manager.
        this.productSecurityManager.filterCollection(names, this.getAclTypename(), ProductSecurityPermission.EXECUTE, obj -> (Serializable) obj);
        return names;
    }

    @Override
    public void removeResource(String name) throws ResourceException {
        assert name != null : "name cannot be null";
        Resource resource = unregisterResource(name, true);
        if (resource == null) {
            log.debug("Attempting to remove a non-existent resource: " + name);
            return;
        }
    }

    @Deprecated
    public void remove(String resourceName) throws ResourceException {
        try {
            productResourceConfigurationProvider.tempDelete(new ProductResourceIdentifier(product, name, resourceName));
        } catch (ProductResourceConfigurationException e) {
            throw new ResourceException(e);
        }
    }

    @Override
    public void updateResource(String name, Map<String, String> properties, int maxActive) throws ResourceException {
        if( log.isDebugEnabled() )log.debug("Updating resource: "+name);
        Resource existingResource = get(name);
        if( existingResource == null )
            throw new ResourceException("Attempting to update a non-existent resource: "+name);
        if (existingResource instanceof UpdatableResource) {
            // we unregister the resource, then re-register the resource with the
            // latest version of properties passed in
            try {
                // The old resource is closed before the new one is built. If create throws, the
                // name is left unregistered and the error comes back wrapped as a
                // ResourceException.
                unregisterResource(name, false);
                Resource newResource = this.resourceController.create(name, convert(properties), maxActive);
                register(name, newResource);
            } catch (Exception e) {
                throw new ResourceException(e);
            }
        } else {
            if( log.isDebugEnabled() )log.debug("Update called for resource that is not updatable");
        }
    }

    @Deprecated
    public void update(String resourceName, Properties properties) throws ResourceException {
        try {
            ProductResourceConfiguration config = new ProductResourceConfiguration();
            config.setId(new ProductResourceIdentifier(product, name, resourceName));
            config.setProperties(convert(properties));
            productResourceConfigurationProvider.tempUpdate(config);
        } catch (ProductResourceConfigurationException e) {
            throw new ResourceException(e);
        }
    }

    @Override
    public VersionInfo getVersionInfo() {
        // For example, a null displayName with the default name yields "ResourceManager".
        String viName = (displayName != null) ? displayName : name;
        VersionInfo info = new VersionInfo(viName);
        for (String name : this.resources.keySet()) {
            Resource resource = this.resources.get(name);
            if (resource != null) {
                VersionInfo subInfo = resource.getVersionInfo();
                // A resource without version data still appears, with version "N/A".
                if (subInfo == null) {
                    subInfo = new VersionInfo();
                    subInfo.setVersion("N/A");
                }
                subInfo.setName(name);

                info.addVersionInfo(subInfo);
            }
        }
        return info;
    }

    /* (non-Javadoc)
     * @see com.g1.dcg.component.Expirable#getExpirationInfo()
     */
    @Override
    public ExpirationInfo getExpirationInfo() {
        // This uses name rather than displayName, and resources that return no expiration data are
        // left out.
        ExpirationInfo info = new ExpirationInfo(this.name);
        for (String name: this.resources.keySet()) {
            Resource resource = this.resources.get(name);
            if( resource != null ) {
                ExpirationInfo subInfo = resource.getExpirationInfo();
                if( subInfo != null ) {
                    subInfo.setName(name);
                    info.add(subInfo);
                }
            }
        }
        return info;
    }

    private String getAclTypename() {
        // For example, displayName "Spatial" gives "DB Resource.Spatial"; this is the type passed
        // to every permission check in this class.
        return "DB Resource." + this.displayName;
    }

    /**
     * Only the map changes are made under the write lock. The controller call happens after the
     * lock is released, unless the caller already holds it, as close does. Controller failures are
     * logged and not rethrown, and the removed resource, or null if none was registered, is
     * returned.
     */
    private Resource unregisterResource(String name, boolean remove) {
        Resource resource;

        this.lock.writeLock().lock();
        try {
            this.problemResources.remove(name);
            resource = this.resources.remove(name);
        } finally {
            this.lock.writeLock().unlock();
        }

        if (resource != null) {
            try {
                if (remove) {
                    this.resourceController.remove(resource);
                } else {
                    this.resourceController.close(resource);
                }
            } catch (ResourceException e) {
                log.error("Exception unregistering Resource", e);
            }
        }
        return resource;
    }

    /**
     * Verify the name is not null or empty
     *
     * @param name the name to verify
     * @throws ResourceException if its null or empty
     */
    private void validateName(String name) throws ResourceException {
        // A name made only of whitespace, such as "  ", trims to length 0 and is rejected.
        if ((name == null) || (name.trim().length() == 0)) {
            throw new ResourceException("Name cannot be empty or null");
        }
    }

    /**
     * A Utility to find the root cause of an Exception
     *
     * @param t the throwable to find the root cause
     * @return the root cause of the topmost throwable
     */
    private static Throwable getRootCause(Throwable t) {
        // The method follows getCause until it finds a throwable with no cause: for A caused by B
        // caused by C it returns C, and a throwable with no cause returns itself.
        Throwable cause = t.getCause();
        if (cause == null) {
            return t;
        }

        return getRootCause(cause);
    }

    /**
     * A null map gives an empty Properties. Because Properties is a Hashtable, a null key or value
     * in the map throws a NullPointerException.
     */
    public Properties convert(Map<String, String> properties) {
        Properties props = new Properties();
        if (properties != null) {
            for (String key : properties.keySet()) {
                props.setProperty(key, properties.get(key));
            }
        }
        return props;
    }

    /**
     * A null Properties gives an empty map. Keys are cast to String, and a non-String key fails
     * with ClassCastException. Only the table's own keys are copied, not any defaults.
     */
    private Map<String, String> convert(Properties properties) {
        Map<String, String> props = new HashMap<>();
        if (properties != null) {
            for (Enumeration keyIter = properties.keys(); keyIter.hasMoreElements(); ) {
                String key = (String) keyIter.nextElement();
                String value = properties.getProperty(key);
                props.put(key, value);
            }
        }
        return props;
    }
}
