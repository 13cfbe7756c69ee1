/*
 * Wraps the bytes of one generated report and holds the array it is given without copying; the
 * no-argument constructor leaves it null.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * The bytes of a generated report.
 */
public class ReportContents {

    private byte[] reportBytes;

    public ReportContents() {
    }

    public ReportContents(byte[] reportBytes) {
        this.reportBytes = reportBytes;
    }

    public byte[] getReportBytes() {
        return reportBytes;
    }

    public void setReportBytes(byte[] reportBytes) {
        this.reportBytes = reportBytes;
    }
}
