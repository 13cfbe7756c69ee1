/*
 * Gets and replaces the single server-wide ReportConfiguration; callers exchange the whole object
 * at once.
 */
package com.pb.spectrum.platform.server.config.core.report;

import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;

/**
 * The server-wide report settings.
 */
public interface ReportConfigurationManager {

    ReportConfiguration getSystemReportConfiguration();

    void setSystemReportConfiguration(ReportConfiguration reportConfiguration);
}
