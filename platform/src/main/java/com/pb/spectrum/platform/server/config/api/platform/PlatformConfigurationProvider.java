package com.pb.spectrum.platform.server.config.api.platform;

public interface PlatformConfigurationProvider {
}
