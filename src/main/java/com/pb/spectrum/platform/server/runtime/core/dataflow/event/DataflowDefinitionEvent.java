/*
 * A change to a published dataflow definition; listeners receive the definition itself. Delivered
 * before the publishing call returns, so exposures follow the definition at once.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public class DataflowDefinitionEvent extends SynchEvent {

    private final DataflowVersionDefinition dataflow;

    public DataflowDefinitionEvent(DataflowVersionDefinition dataflow) {
        this.dataflow = dataflow;
    }

    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }
}
