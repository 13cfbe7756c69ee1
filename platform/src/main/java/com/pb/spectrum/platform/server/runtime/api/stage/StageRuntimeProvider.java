package com.pb.spectrum.platform.server.runtime.api.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;

import java.util.Collection;
import java.util.Set;

/** The stages registered on this server and on remote servers. */
public interface StageRuntimeProvider {
    Collection<StageMetadata> getStages();

    StageMetadata getStage(String name);

    /** The servers that offer the named stage. */
    Set<ServerDefinition> getServersForStage(String name);
}
