package com.pb.spectrum.api.platform;

import java.util.List;

/** What products may learn about the platform instance they run in. */
public interface PlatformInfo {
    String getInstanceIdentifier();

    boolean isClusterEnabled();

    List<String> getClusterSeeds();

    String getClusterAddress();
}
