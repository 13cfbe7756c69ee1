package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;

import java.util.Collection;
import java.util.Set;

/**
 * The stages known to the server (local and offered by remote servers).
 */
public interface StageConfigurationManager {

    Collection<StageMetadata> getStages();

    /** The stage of that name, or null if there is none. */
    StageMetadata getStage(String stageName);

    /** The servers that offer the stage. */
    Set<ServerDefinition> getStageServers(String stageName);
}
