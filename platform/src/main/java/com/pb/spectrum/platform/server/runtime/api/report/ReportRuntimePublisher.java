package com.pb.spectrum.platform.server.runtime.api.report;

/** Changes to the report runtime; its members are on ReportRuntimeManager. */
public interface ReportRuntimePublisher {
}
