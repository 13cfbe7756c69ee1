package com.pb.spectrum.platform.server.config.api.monitors;

public interface MonitorConfigurationProvider {
}
