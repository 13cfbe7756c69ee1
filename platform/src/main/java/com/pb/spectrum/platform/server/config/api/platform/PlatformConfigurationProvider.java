package com.pb.spectrum.platform.server.config.api.platform;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

/** The stored identity of this server. */
public interface PlatformConfigurationProvider {
    AgentRuntimeIdentifier getAgentRuntimeIdentifier();
}
