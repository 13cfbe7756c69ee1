package com.pb.spectrum.platform.server.config.api.stage;

public interface StageConfigurationProvider {
}
