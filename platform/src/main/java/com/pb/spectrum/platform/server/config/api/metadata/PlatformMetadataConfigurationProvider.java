package com.pb.spectrum.platform.server.config.api.metadata;

import com.pb.spectrum.api.metadata.MetadataPersisterProvider;

/**
 * Keeps the metadata persisters that deployed products provide, by bean name.
 */
public interface PlatformMetadataConfigurationProvider {

    void registerMetadataPersister(String name, MetadataPersisterProvider persister);

    void unregisterMetadataPersister(String name);
}
