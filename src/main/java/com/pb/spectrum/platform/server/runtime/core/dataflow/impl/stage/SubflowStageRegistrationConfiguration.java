/*
 * Concrete configuration that holds the dataflow version definition passed to its constructor and
 * returns it from getDefinition; DataflowStageRegistrationFactory creates one for each
 * registration.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * Subflow stage registration configuration
 */
public class SubflowStageRegistrationConfiguration extends DataflowStageRegistrationConfiguration {

    private DataflowVersionDefinition definition;

    public SubflowStageRegistrationConfiguration(DataflowVersionDefinition definition) {
        this.definition = definition;
    }

    @Override
    public DataflowVersionDefinition getDefinition() {
        return definition;
    }

}
