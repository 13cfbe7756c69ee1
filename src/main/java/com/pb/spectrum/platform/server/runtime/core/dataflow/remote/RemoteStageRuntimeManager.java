package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.runtime.api.dataflow.remote.RemoteStageRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.remote.RemoteStageRuntimePublisher;

/**
 * Interface which combines {@link RemoteStageRuntimePublisher} and {@link RemoteStageRuntimeProvider}
 * for use within the dataflow runtime.
 *
 */
public interface RemoteStageRuntimeManager extends RemoteStageRuntimeProvider, RemoteStageRuntimePublisher {

}
