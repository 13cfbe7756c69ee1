package com.pb.spectrum.platform.server.config.api.sort;

/** The stored system sort settings. */
public interface SortConfigurationProvider {
    SortConfiguration getSystemSortConfiguration();
}
