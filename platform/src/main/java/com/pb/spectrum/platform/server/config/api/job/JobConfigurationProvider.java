package com.pb.spectrum.platform.server.config.api.job;

public interface JobConfigurationProvider {
}
