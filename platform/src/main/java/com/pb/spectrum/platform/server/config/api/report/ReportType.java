package com.pb.spectrum.platform.server.config.api.report;

public enum ReportType {
}
