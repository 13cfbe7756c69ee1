package com.pb.spectrum.platform.server.config.api.sort;

public interface SortConfigurationProvider {
}
