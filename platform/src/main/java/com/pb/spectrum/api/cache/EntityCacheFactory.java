package com.pb.spectrum.api.cache;

/** The source of a module's entity caches, handed to deployed modules. */
public interface EntityCacheFactory {
}
