package com.pb.spectrum.platform.server.config.api.dataflow;

public interface DataflowConfigurationProvider {
}
