package com.pb.spectrum.platform.server.runtime.api.stage.monitor;

public class StageUsageEvent {
}
