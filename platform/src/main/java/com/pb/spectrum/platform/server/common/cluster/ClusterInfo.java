package com.pb.spectrum.platform.server.common.cluster;

import java.util.List;

/** Facts about the cluster this server belongs to. */
public interface ClusterInfo {
    boolean isClusterEnabled();

    List<String> getClusterSeeds();

    String getClusterAddress();
}
