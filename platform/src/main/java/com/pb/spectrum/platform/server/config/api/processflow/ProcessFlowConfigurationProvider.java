package com.pb.spectrum.platform.server.config.api.processflow;

public interface ProcessFlowConfigurationProvider {
}
