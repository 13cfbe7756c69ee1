package com.g1.dcg.stage;

import com.g1.dcg.stage.metadata.StageInterface;

/**
 * A stage that adjusts its declared interface when it is registered.
 */
public interface DynamicStage {

    void updateInterface(StageInterface stageInterface);
}
