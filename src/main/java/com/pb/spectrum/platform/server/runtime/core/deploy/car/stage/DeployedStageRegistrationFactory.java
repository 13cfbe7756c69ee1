/*
 * Builds a StageRegistration from a DeployedStageSpecification by pairing the spec's metadata with
 * a configuration that creates the stage lazily through the injected StageFactory. Creating a
 * registration builds no stage; the factory is used only when that configuration's stage is first
 * requested.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageFactory;

public class DeployedStageRegistrationFactory {

    private StageFactory stageFactory;

    public void setStageFactory(StageFactory stageFactory) {
        this.stageFactory = stageFactory;
    }

    public StageRegistration createStageRegistration(DeployedStageSpecification spec) {
        DeployedStageRegistrationConfiguration config = new DeployedStageRegistrationConfiguration(spec, stageFactory);

        return new StageRegistration(spec.getMetadata(), config);
    }
}
