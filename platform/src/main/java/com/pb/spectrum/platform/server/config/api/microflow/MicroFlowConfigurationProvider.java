package com.pb.spectrum.platform.server.config.api.microflow;

public interface MicroFlowConfigurationProvider {
}
