/*
 * Creates the child dataflow that a stage with a child dataflow definition runs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.platform.ChildDataflow;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public interface ChildDataflowProcessFactory {

    ChildDataflow create(Dataflow parent, DataflowVersionDefinition childDefinition);
}
