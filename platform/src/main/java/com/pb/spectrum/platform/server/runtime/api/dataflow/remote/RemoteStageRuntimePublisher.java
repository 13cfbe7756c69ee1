package com.pb.spectrum.platform.server.runtime.api.dataflow.remote;

public interface RemoteStageRuntimePublisher {
}
