/*
 * Definition event for a dataflow version being unpublished; DataflowExposureHandler passes the
 * deleted flag on to each accepting registrar's unregister.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

public class DataflowUnpublishedEvent extends DataflowDefinitionEvent {

    private boolean deleted;

    public DataflowUnpublishedEvent(DataflowVersionDefinition df, boolean deleted) {
        super(df);
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
