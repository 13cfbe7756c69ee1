package com.pb.spectrum.platform.server.config.api.report;

/** The stored system report settings. */
public interface ReportConfigurationProvider {
    ReportConfiguration getSystemReportConfiguration();
}
