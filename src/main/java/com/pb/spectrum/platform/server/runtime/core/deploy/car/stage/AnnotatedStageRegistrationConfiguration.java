/*
 * Wraps an already built Stage as a stage registration configuration and stage provider, so
 * getStage always returns that instance and getClassLoader reports the loader of its concrete
 * class. The settings class is separate, optional state that stays null until setSettingsClass is
 * called.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.stage;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.runtime.core.stage.AbstractStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;

/**
 * StageRegistrationConfiguration based on annotations on a Stage class.
 *
 */
public class AnnotatedStageRegistrationConfiguration extends AbstractStageRegistrationConfiguration implements StageProvider {
    private Stage stage;
    private Class settingsClass;

    public AnnotatedStageRegistrationConfiguration(Stage stage) {
        this.stage = stage;
    }

    @Override
    public ClassLoader getClassLoader() {
        return stage.getClass().getClassLoader();
    }


    @Override
    public Stage getStage() {
        return this.stage;
    }


    public void setSettingsClass(Class clazz) {
        this.settingsClass = clazz;
    }

    public Class getSettingsClass() {
        return this.settingsClass;
    }
}
