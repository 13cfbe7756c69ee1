package com.pb.spectrum.platform.server.config.api.dataflow.remote;

public class RemoteStageStartRequest {
}
