package com.pb.spectrum.platform.server.runtime.api.stage;

import com.g1.dcg.stage.ValidationResults;

/** Validates a stage's settings XML against the stage's settings class. */
public interface StageSettingsValidator {
    ValidationResults validateStageSettings(String serverId, String stageName, String label, String settingsString);
}
