/*
 * Validates one stage's settings by handing its server id, stage name, label and settings to a
 * StageSettingsValidator, then translating any errors it returns into platform ValidationResults.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.runtime.api.stage.StageSettingsValidator;

import java.util.Arrays;

/**
 * Validation rule for G1 StageSettings
 */
public class StageSettingsRule implements ValidationRule {

    private StageSettingsValidator settingsValidator;

    public StageSettingsRule(StageSettingsValidator settingsValidator)
    {
        this.settingsValidator = settingsValidator;
    }

    @Override
    public ValidationResults validate(Object obj) {
        assert obj instanceof DataflowStageDefinition;

        DataflowStageDefinition stageDef = (DataflowStageDefinition)obj;

        ValidationResults results = new ValidationResults();

        // The validator returns its own ValidationResults type, which is distinct from the
        // platform class of the same name.
        com.g1.dcg.stage.ValidationResults stageResults = settingsValidator.validateStageSettings(stageDef.getServerId(),
                stageDef.getStageName(), stageDef.getLabel(), stageDef.getSettings());

        // A null result adds nothing; otherwise each error is merged as a Stage error labelled
        // with the stage label and its dataflow label.
        if(stageResults != null)
            results.mergeResults(ValidationErrorType.Stage, stageDef.getLabel(), stageDef.getDataflowLabel(),
                    Arrays.asList(stageResults.getErrors()));

        return results;
    }
}
