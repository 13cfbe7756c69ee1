/*
 * Validates a dataflow by running the inherited Validator logic on each of its stages in turn and
 * merging every stage's results into one set.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Set;

/**
 * Validate the dataflow stages.
 */
public class StagesRuntimeValidationRule extends Validator {

    @Override
    public ValidationResults validate(Object obj) {
        assert obj != null;
        assert obj instanceof DataflowVersionDefinition;

        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        // The null check matters only when assertions are disabled; with them enabled, a null
        // argument fails the first assert.
        if (dataflow != null) {
            Set<DataflowStageDefinition> stages = dataflow.getStages();
            for (DataflowStageDefinition stage : stages) {
                results.mergeResults(super.validate(stage));
            }
        }

        return results;
    }
}
