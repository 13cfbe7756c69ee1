package com.pb.spectrum.platform.server.runtime.api.report;

/** The report runtime as others see it; its members are on ReportRuntimeManager. */
public interface ReportRuntimeProvider {
}
