package com.pb.spectrum.platform.server.config.api.monitors;

/** The kinds of monitoring that can be switched on. */
public enum MonitorType {
    StageUsage, ServiceRequest
}
