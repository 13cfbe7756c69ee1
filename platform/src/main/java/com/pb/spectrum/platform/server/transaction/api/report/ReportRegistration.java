package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * A report a run has just generated, to be stored: who ran it, its name and format, its bytes
 * and the stage that made it.
 */
public class ReportRegistration {

    private String owner;
    private String name;
    private String outputFormat;
    private byte[] reportBytes;
    private String sourceStage;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public byte[] getReportBytes() {
        return reportBytes;
    }

    public void setReportBytes(byte[] reportBytes) {
        this.reportBytes = reportBytes;
    }

    public String getSourceStage() {
        return sourceStage;
    }

    public void setSourceStage(String sourceStage) {
        this.sourceStage = sourceStage;
    }
}
