package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Collection;

import com.pb.spectrum.platform.server.common.remote.RemoteServer;

/**
 * Keeps the product resource configurations of remote servers beside the local ones.
 */
public interface RemoteProductResourceConfigurationProcessor {

    /** Replaces what is kept of the server's resources by the given list. */
    void updateRemoteProductResources(Collection<ProductResourceConfiguration> configurations, RemoteServer remoteServer);

    void removeRemoteProductResources(RemoteServer remoteServer);
}
