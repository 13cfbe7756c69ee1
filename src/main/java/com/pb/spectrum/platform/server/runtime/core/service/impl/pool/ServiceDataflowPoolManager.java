/*
 * Keeps one ServicePool per service name and keeps the pools in step with dispatcher events. A
 * registered service gets a new pool and an unregistered one has its pool closed. A removed stage
 * or an updated service clears each pool whose name or recorded stage names match. Settings come
 * from a default configuration file plus a per-service maxActive file, and refresh reloads both
 * and clears every pool. A read-write lock makes getPool wait while pools are created, removed or
 * refreshed. initialize must run before any pool is created, because poolSizes stays null until
 * the first refresh.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUpdateEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Dataflow pool manager provides for management of dataflow pooling
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=ServiceDataflowPoolManager", description = "Service Dataflow Pool Manager")
public class ServiceDataflowPoolManager implements EventListener {

    /**
     * Both files are read from CommonSystemUtils.CONF_DIR, and either may be absent.
     */
    private static final String DEFAULT_CONFIG_FILENAME = "dataflow-pool-config.properties";
    private static final String POOLSIZE_FILENAME = "dataflow-pool-sizes.properties";

    private ServicePoolConfig defaultConfiguration = new ServicePoolConfig();

    /**
     * Maps a service name to its maxActive override and is rebuilt as a new map on each refresh.
     */
    private Map<String, Integer> poolSizes;
    /**
     * Concurrent map, so getPoolStatus and the clear paths can iterate it without taking the lock.
     */
    private Map<String, ServicePool> pooledServices = new ConcurrentHashMap<String, ServicePool>();
    private PooledDataflowFactoryFactory dfFactoryFactory;
    
    /**
     * Changes how updatePoolSizes filters entries; it is false only during the first refresh, run
     * from initialize.
     */
    private boolean initialized = false;
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public void setDataflowProcessFactoryFactory(PooledDataflowFactoryFactory factory) {
        this.dfFactoryFactory = factory;
    }
    
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        // Only these four event types reach handleEvent.
        eventDispatcher.registerListener(this, StageUnregisteredEvent.class);
        eventDispatcher.registerListener(this, ServiceRegisteredEvent.class);
        eventDispatcher.registerListener(this, ServiceUnregisteredEvent.class);
        eventDispatcher.registerListener(this, ServiceUpdateEvent.class);       
    }

    /**
     * Initialize the pool manager
     * 
     * @throws IOException failure while reading the pool configuration files
     */
    public void initialize() throws IOException {
        // Runs the refresh without taking the write lock.
        performRefresh();
        this.initialized = true;
    }

    
    @ManagedOperation(description = "Clear and refresh the service caches")
    public void refresh() throws IOException {
        Lock writeLock = this.lock.writeLock();

        try {
            writeLock.lock();
            performRefresh();
        } finally {
            if (writeLock != null) {
                writeLock.unlock();
            }
        }
    }

    private void performRefresh() throws IOException {
        // Order matters: clearPools re-applies configuration built from the defaults and sizes
        // just loaded.
        refreshDefaultConfiguration();
        refreshPoolSizes();
        clearPools();
    }

    /**
     * Returns an existing service pool owned by the manager
     * 
     * @param serviceName Name of the service associated with the pool
     * 
     * @return pool
     */
    public ServicePool getPool(String serviceName) {
        Lock readLock = this.lock.readLock();

        try {
            readLock.lock();
            // Returns null when no pool has been created for the name.
            return pooledServices.get(serviceName);
        } finally {
            if (readLock != null) {
                readLock.unlock();
            }
        }
    }

    /**
     * Returns the default service configuration to be used for created service pools
     * 
     * @return default service configuration
     */
    @ManagedAttribute(description = "Returns default pool configuration")
    public ServicePoolConfig getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * Returns the max pool sizes associated with service names configured by the system
     * 
     * @return configured service names and associated maximum pool size
     */
    @ManagedAttribute(description = "Returns configured pool sizes")
    public Map<String, Integer> getPoolSizes() {
        // A caller holding an earlier result keeps the old map, since each refresh assigns a new
        // one.
        return poolSizes;
    }
    
    /**
     * Returns the current pool statuses
     * 
     * @return status of the pools
     */
    @ManagedAttribute(description = "Returns configured pools' status")
    public List<ServicePool.PoolStatus> getPoolStatus() {
        // Reads the pools without the lock; the result is sorted by name, then by active, idle and
        // request counts.
        List<ServicePool.PoolStatus> status = new ArrayList<ServicePool.PoolStatus>();
        for (String name : pooledServices.keySet()) {
            ServicePool pool = pooledServices.get(name);
            if (pool != null) status.add(pool.getPoolStatus());
        }
        Collections.sort(status);
        return status;
    }

    private ServicePoolConfig getPoolConfiguration(String serviceName) {
        // Cloned so a per-service maxActive never alters the shared default. For example, a sizes
        // entry svcA=4 gives svcA a copy with maxActive 4, while every other setting stays the
        // default.
        ServicePoolConfig poolConfig = (ServicePoolConfig)defaultConfiguration.clone();
        if (poolSizes.containsKey(serviceName)) {
            poolConfig.maxActive = poolSizes.get(serviceName);
        }
        return poolConfig;
    }
    
    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.common.eventing.EventListener#handleEvent(com.pb.spectrum.platform.server.common.eventing.Event)
     */
    public void handleEvent(Event event) {
        try {
            if (event instanceof StageUnregisteredEvent) {
                // The stage event is checked apart from the service chain below; any exception
                // from these handlers is rethrown unchecked to the dispatcher.
                clearPoolsForStage(((StageUnregisteredEvent) event).getName());
            }
            if (event instanceof ServiceRegisteredEvent) {
                createPool(((ServiceRegisteredEvent) event).getService().getName());
            } else if (event instanceof ServiceUnregisteredEvent) {
                removePool(((ServiceUnregisteredEvent) event).getService().getName());
            } else if (event instanceof ServiceUpdateEvent) {
                // An updated service is matched by its own name, which clearPoolsForStage compares
                // with pool names as well as stage names.
                clearPoolsForStage(((ServiceUpdateEvent) event).getService().getName());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private void clearPoolsForStage(String name) throws Exception {
        // clear any associated service pools that use this stage
        Collection<ServicePool> localPools = new ArrayList<ServicePool>(pooledServices.values());
        for (ServicePool pool : localPools) {
            if (pool.getName().equals(name) || pool.containsStage(name)) {
                clearPool(pool.getName());
            }
        }
    }

    private void createPool(String serviceName) throws Exception {
        Lock writeLock = this.lock.writeLock();
        
        try {
            writeLock.lock();

            // remove any prior association
            closePool(serviceName);
    
            // A new factory per pool keeps each service's recorded stage names separate.
            PooledDataflowProcessFactory pof = dfFactoryFactory.createFactory();
            pof.setServiceName(serviceName);
            ServicePool serviceDFPool = new ServicePool(serviceName, getPoolConfiguration(serviceName), pof);
            pooledServices.put(serviceName, serviceDFPool);
        } finally {
            if (writeLock != null) {
                writeLock.unlock();
            }
        }
    }

    private void removePool(String name) throws Exception {
        Lock writeLock = this.lock.writeLock();

        try {
            writeLock.lock();

            closePool(name);
        } finally {
            if (writeLock != null) {
                writeLock.unlock();
            }
        }
    }

    private void closePool(String name) throws Exception {
        // Removing before closing takes the pool out of the map before it shuts down; an unknown
        // name does nothing.
        ServicePool pool = pooledServices.remove(name);
        if (pool != null) {
            pool.close();
        }
    }

    private void clearPools() {
        for (String serviceName : pooledServices.keySet())
            clearPool(serviceName);
    }

    private void clearPool(String serviceName) {
        ServicePool pool = pooledServices.get(serviceName);
        if (pool != null) {
            // clear blocks until every object borrowed when it started is returned. The pool then
            // gets a fresh copy of the current defaults with its size override, so edited
            // configuration files take effect on existing pools.
            pool.clear();
            ServicePoolConfig config = (ServicePoolConfig)defaultConfiguration.clone();
            if (poolSizes.containsKey(serviceName)) {
                config.maxActive = poolSizes.get(serviceName);
            }
            pool.setConfiguration(config);
        }
    }

    private void updatePoolSizes(Properties configProperties) {
        for (Object key : configProperties.keySet()) {
            // once initialized, skip any services that have no pool
            if (initialized && !pooledServices.containsKey(key)) {
                continue;
            }
            
            // A non-numeric value throws NumberFormatException out of refresh, leaving only the
            // entries parsed before it.
            int size = Integer.valueOf(configProperties.getProperty((String) key));
            poolSizes.put((String) key, size);
        }
    }
    
    private void refreshPoolSizes() throws IOException {
        // A missing sizes file leaves this map empty, so every pool falls back to the default
        // maxActive.
        poolSizes = new HashMap<String, Integer>();

        File configFile = new File(CommonSystemUtils.CONF_DIR, POOLSIZE_FILENAME);
        if (configFile.exists()) {
            InputStream input = null;
            try {
                Properties configProperties = new Properties();
                input = new FileInputStream(configFile);
                configProperties.load(input);
                updatePoolSizes(configProperties);
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }
    }

    private void refreshDefaultConfiguration() throws IOException {
        File configFile = new File(CommonSystemUtils.CONF_DIR, DEFAULT_CONFIG_FILENAME);
        if (configFile.exists()) {
            InputStream input = new FileInputStream(configFile);
            try {
                ServicePoolConfigReader reader = new ServicePoolConfigReader();
                defaultConfiguration = reader.load(input);
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        } else {
            // Without the file, the defaults reset to a fresh ServicePoolConfig instead of keeping
            // values from an earlier load.
            defaultConfiguration = new ServicePoolConfig();
        }
    }
}
