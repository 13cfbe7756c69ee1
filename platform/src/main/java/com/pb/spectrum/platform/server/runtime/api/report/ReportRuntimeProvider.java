package com.pb.spectrum.platform.server.runtime.api.report;

public interface ReportRuntimeProvider {
}
