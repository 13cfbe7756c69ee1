/*
 * Holds a deployed stage specification and a StageFactory, builds the Stage from them the first
 * time it is asked for, and keeps returning that instance afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.runtime.core.stage.AbstractStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;

/**
 * StageRegistrationConfiguration for a deployed stage; the stage is created
 * lazily through the StageFactory on first access.
 *
 */
public class DeployedStageRegistrationConfiguration extends AbstractStageRegistrationConfiguration implements StageProvider {
    private Stage stage;
    private StageFactory stageFactory;
    private DeployedStageSpecification stageSpec;
    private final Object lock = new Object();

    public DeployedStageRegistrationConfiguration(DeployedStageSpecification stageSpec, StageFactory stageFactory) {
        this.stageSpec = stageSpec;
        this.stageFactory = stageFactory;
    }


    @Override
    public Stage getStage() {
        // The lock keeps concurrent first calls from creating the stage more than once; if the
        // factory returns null, the next call tries again.
        synchronized (this.lock) {
            if (this.stage == null) {
                this.stage = stageFactory.createStage(this.stageSpec);
            }
        }

        return this.stage;
    }


    @Override
    public ClassLoader getClassLoader() {
        Stage stage = this.getStage();
        // Asking for the class loader forces the stage to be created; null is returned when the
        // factory produced no stage.
        return (stage != null ? stage.getClass().getClassLoader() : null);
    }
}
