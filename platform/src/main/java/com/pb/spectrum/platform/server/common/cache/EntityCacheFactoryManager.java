package com.pb.spectrum.platform.server.common.cache;

import com.pb.spectrum.api.cache.EntityCacheFactory;

/**
 * Creates the cluster entity cache factory of a schema (one per deployed product).
 */
public interface EntityCacheFactoryManager {

    EntityCacheFactory create(String schema);
}
