/*
 * Holds metadata persisters in a concurrent map keyed by name, so callers on different threads
 * need no extra locking. Registering a name that is already present replaces its persister, and
 * unregistering an unknown name does nothing.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;

/** The metadata persisters of deployed modules, kept in memory by bean name. */
public class PlatformMetadataConfigurationProviderImpl implements PlatformMetadataConfigurationProvider {

    private final Map<String, MetadataPersisterProvider> persisters = new ConcurrentHashMap<>();

    @Override
    public void registerMetadataPersister(String name, MetadataPersisterProvider persister) {
        persisters.put(name, persister);
    }

    @Override
    public void unregisterMetadataPersister(String name) {
        persisters.remove(name);
    }
}
