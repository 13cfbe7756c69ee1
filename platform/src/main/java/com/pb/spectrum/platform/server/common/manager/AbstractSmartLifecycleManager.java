package com.pb.spectrum.platform.server.common.manager;

public class AbstractSmartLifecycleManager {
}
