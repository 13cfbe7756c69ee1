package com.pb.spectrum.platform.server.config.api.stage;

import java.util.Collection;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

/**
 * The stages registered on a server, as other servers and clients see them.
 */
public interface StageDescriptorProvider {

    Collection<StageMetadata> getStages();

    /** The stage of the given name, or null. */
    StageMetadata getStage(String name);

    /** The servers the stage of the given name is registered from. */
    Collection<ServerDefinition> getStageServers(String name);
}
