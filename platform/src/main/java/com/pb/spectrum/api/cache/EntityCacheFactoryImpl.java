package com.pb.spectrum.api.cache;

/** The entity cache source of one deployed module's schema. */
public class EntityCacheFactoryImpl implements EntityCacheFactory {
}
