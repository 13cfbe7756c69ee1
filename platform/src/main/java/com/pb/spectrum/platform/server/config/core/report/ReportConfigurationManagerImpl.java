package com.pb.spectrum.platform.server.config.core.report;

import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;

/**
 * The system report settings, kept in memory; dataflows without report settings of their own
 * use them.
 */
public class ReportConfigurationManagerImpl implements ReportConfigurationManager, ReportConfigurationProvider {

    private volatile ReportConfiguration systemReportConfiguration = new ReportConfiguration();

    public ReportConfiguration getSystemReportConfiguration() {
        return systemReportConfiguration;
    }

    public void setSystemReportConfiguration(ReportConfiguration reportConfiguration) {
        this.systemReportConfiguration = reportConfiguration;
    }
}
