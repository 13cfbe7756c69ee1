package com.pb.spectrum.platform.server.config.api.exposure;

public interface ExposureConfigurationProvider {
}
