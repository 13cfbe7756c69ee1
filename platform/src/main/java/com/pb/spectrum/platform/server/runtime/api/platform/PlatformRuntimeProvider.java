package com.pb.spectrum.platform.server.runtime.api.platform;

import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;

/** Facts about the running platform. */
public interface PlatformRuntimeProvider {
    /** The versions of the deployed components. */
    VersionGroup getVersionGroup();
}
