package com.pb.spectrum.platform.server.runtime.api.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * Tells the runtime that a dataflow definition was published, unpublished or deleted.
 */
public interface DataflowRuntimePublisher {

    void dataflowPublished(DataflowVersionDefinition dataflow, boolean updated) throws DataflowRuntimeException;

    void dataflowUnpublished(DataflowVersionDefinition dataflow) throws DataflowRuntimeException;

    void dataflowDeleted(DataflowVersionDefinition dataflow) throws DataflowRuntimeException;
}
