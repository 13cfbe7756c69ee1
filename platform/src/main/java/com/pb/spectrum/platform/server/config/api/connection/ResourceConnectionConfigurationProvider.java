package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

/**
 * Stores the resource connection types that deployed CARs declare.
 */
public interface ResourceConnectionConfigurationProvider {

    void registerResourceConnection(ResourceConnectionRegistration registration);

    void unregisterResourceConnection(ResourceConnectionType type);
}
