/*
 * Definition event for a dataflow version being published; DataflowExposureHandler passes the
 * updated flag on to each accepting registrar's register.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public class DataflowPublishedEvent extends DataflowDefinitionEvent {

    private boolean updated = false;

    public DataflowPublishedEvent(DataflowVersionDefinition df, boolean updated) {
        super(df);
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }

}
