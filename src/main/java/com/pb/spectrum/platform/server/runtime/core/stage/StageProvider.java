package com.pb.spectrum.platform.server.runtime.core.stage;

import com.g1.dcg.stage.Stage;

/**
 * A stage registration configuration that can hand out the stage instance itself.
 */
public interface StageProvider {

    Stage getStage();
}
