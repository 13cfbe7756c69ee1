package com.pb.spectrum.platform.server.config.api.logging;

public interface LoggingConfigurationProvider {
}
