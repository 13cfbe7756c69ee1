package com.pb.spectrum.platform.server.runtime.core.stage;

import com.g1.dcg.stage.Stage;

/**
 * A factory for creating stages based on a StageSpecification
 * 
 */
public interface StageFactory {

    /**
     * Create a stage based on specification.
     */
    public Stage createStage(StageSpecification specification);

    /**
     * Returns whether this factory is able to create the supplied stage specification.
     */
    public boolean accepts(StageSpecification specification);
}
