package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;

/**
 * What a stage factory needs to create a stage: the stage's metadata.
 */
public class StageSpecification {

    private final StageMetadata metadata;

    public StageSpecification(StageMetadata metadata) {
        this.metadata = metadata;
    }

    public StageMetadata getMetadata() {
        return metadata;
    }
}
