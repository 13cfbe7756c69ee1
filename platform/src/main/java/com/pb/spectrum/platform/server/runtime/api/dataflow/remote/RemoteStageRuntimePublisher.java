package com.pb.spectrum.platform.server.runtime.api.dataflow.remote;

/**
 * The notification side of the remote stage runtime; the runtime takes no notifications yet.
 */
public interface RemoteStageRuntimePublisher {
}
