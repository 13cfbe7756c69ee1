package com.pb.spectrum.platform.server.runtime.api.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartResponse;

/**
 * Runs a stage here for another server: start answers with the stream paths the caller writes
 * its input to and reads the output from; cleanup ends the run and frees its streams.
 */
public interface RemoteStageRuntimeProvider {

    RemoteStageStartResponse start(RemoteStageStartRequest startRequest) throws RemoteStageException;

    void cleanup(String requestId);
}
