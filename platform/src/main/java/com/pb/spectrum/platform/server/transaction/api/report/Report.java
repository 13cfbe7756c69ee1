/*
 * Pairs a report's listed details with its bytes; the job provider's addReport persists these, and
 * getReport loads them.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * A stored report with its contents.
 */
public class Report extends ReportDescriptor {

    private ReportContents reportContents;

    public ReportContents getReportContents() {
        return reportContents;
    }

    public void setReportContents(ReportContents reportContents) {
        this.reportContents = reportContents;
    }
}
