package com.pb.spectrum.platform.server.config.api.license;

/**
 * The installed licence, as the runtime keeps it current.
 */
public interface LicenseConfigurationProvider {

    /** Reads the licence again and stores what changed (from the licence update task). */
    void updateConfiguration();
}
