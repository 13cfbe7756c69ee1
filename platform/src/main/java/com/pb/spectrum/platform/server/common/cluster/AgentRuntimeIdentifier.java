package com.pb.spectrum.platform.server.common.cluster;

public class AgentRuntimeIdentifier {
}
