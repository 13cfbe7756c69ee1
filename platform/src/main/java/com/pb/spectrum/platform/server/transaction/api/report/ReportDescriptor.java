/*
 * Plain bean of a report's listed details; Report extends it with contents, and listReports copies
 * these five fields into a fresh descriptor, so the list carries no bytes.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * What is listed of a stored report: its id, name, format, the stage that made it and its owner.
 */
public class ReportDescriptor {

    /**
     * The random UUID string given when the job provider stored the report, and the key getReport
     * queries by.
     */
    private String id;
    private String name;
    private String outputFormat;
    private String sourceStage;
    private String owner;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getSourceStage() {
        return sourceStage;
    }

    public void setSourceStage(String sourceStage) {
        this.sourceStage = sourceStage;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
