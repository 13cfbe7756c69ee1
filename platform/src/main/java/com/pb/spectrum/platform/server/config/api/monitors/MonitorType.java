package com.pb.spectrum.platform.server.config.api.monitors;

public enum MonitorType {
}
