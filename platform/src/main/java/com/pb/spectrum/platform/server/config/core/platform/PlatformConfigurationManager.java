package com.pb.spectrum.platform.server.config.core.platform;

import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;

import java.util.List;

/**
 * Platform information kept by the configuration: the version groups the server reports
 * ("Server Information", "System Information", "Service Information", "Component Information").
 */
public interface PlatformConfigurationManager {

    List<VersionGroup> getVersionGroups();
}
