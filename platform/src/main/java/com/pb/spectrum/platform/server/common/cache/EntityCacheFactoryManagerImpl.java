/*
 * Repeated calls with one schema return the same factory; computeIfAbsent on the ConcurrentHashMap
 * creates it once even when first calls race, and a null schema throws NullPointerException.
 */
package com.pb.spectrum.platform.server.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.cache.EntityCacheFactoryImpl;

/** One entity cache factory per schema (a deployed module's name). */
public class EntityCacheFactoryManagerImpl implements EntityCacheFactoryManager {

    private final Map<String, EntityCacheFactory> factories = new ConcurrentHashMap<>();

    @Override
    public EntityCacheFactory create(String schema) {
        return factories.computeIfAbsent(schema, s -> new EntityCacheFactoryImpl());
    }
}
