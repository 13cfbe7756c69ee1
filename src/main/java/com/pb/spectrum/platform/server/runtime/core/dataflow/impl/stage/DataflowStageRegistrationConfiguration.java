/*
 * Abstract base for stage registration configurations that describe a dataflow: subclasses return
 * the dataflow version definition, and the class loader reported is always the one that loaded
 * DataflowVersionDefinition.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.stage.AbstractStageRegistrationConfiguration;

/**
 * Defines the metadata of a dataflow
 */
public abstract class DataflowStageRegistrationConfiguration extends AbstractStageRegistrationConfiguration {

    public abstract DataflowVersionDefinition getDefinition();

    @Override
    public ClassLoader getClassLoader() {
        return DataflowVersionDefinition.class.getClassLoader();
    }
}
