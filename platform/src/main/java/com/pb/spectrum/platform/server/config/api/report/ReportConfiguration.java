/*
 * Carries the system-wide report settings as a serializable bean. These are the snapshot and
 * archive switches, whether archiving overwrites existing output, the default output format, the
 * archive folder and an integer of flags choosing the parts of archive file names. Nothing is
 * validated: every value is stored and returned exactly as given.
 */
package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

/**
 * Report settings: keep a snapshot, archive reports (overwriting or not) under archivePath,
 * default output format, and the archive file name parts as bits (1 date, 2 source, 4 stage).
 */
public class ReportConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean storeSnapshot;
    private boolean archiveReport;
    private boolean archiveOverwriteExisting;
    /**
     * "pdf" applies only to beans made by the no-argument constructor. The full constructor
     * overwrites it with whatever is passed, including null.
     */
    private String defaultOutputFormat = "pdf";
    /**
     * A sum of the flag values listed on the class, stored unchecked. For example, 1 + 4 = 5
     * selects the date and stage parts and leaves out the source. Bits outside 1, 2 and 4 are kept
     * as given.
     */
    private int archiveOutputFilenameTemplateBitmask;
    /**
     * Has no default, so it stays null until it is set by the full constructor or the setter.
     */
    private String archivePath;

    public ReportConfiguration() {
    }

    public ReportConfiguration(boolean storeSnapshot, boolean archiveReport, boolean archiveOverwriteExisting,
            String defaultOutputFormat, int archiveOutputFilenameTemplateBitmask, String archivePath) {
        this.storeSnapshot = storeSnapshot;
        this.archiveReport = archiveReport;
        this.archiveOverwriteExisting = archiveOverwriteExisting;
        this.defaultOutputFormat = defaultOutputFormat;
        this.archiveOutputFilenameTemplateBitmask = archiveOutputFilenameTemplateBitmask;
        this.archivePath = archivePath;
    }

    /**
     * The boolean getters use the get prefix, not is, so serializers that go by bean naming see
     * the properties under these names.
     */
    public boolean getStoreSnapshot() {
        return storeSnapshot;
    }

    public void setStoreSnapshot(boolean storeSnapshot) {
        this.storeSnapshot = storeSnapshot;
    }

    public boolean getArchiveReport() {
        return archiveReport;
    }

    public void setArchiveReport(boolean archiveReport) {
        this.archiveReport = archiveReport;
    }

    public boolean getArchiveOverwriteExisting() {
        return archiveOverwriteExisting;
    }

    public void setArchiveOverwriteExisting(boolean archiveOverwriteExisting) {
        this.archiveOverwriteExisting = archiveOverwriteExisting;
    }

    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    public void setDefaultOutputFormat(String defaultOutputFormat) {
        this.defaultOutputFormat = defaultOutputFormat;
    }

    public int getArchiveOutputFilenameTemplateBitmask() {
        return archiveOutputFilenameTemplateBitmask;
    }

    public void setArchiveOutputFilenameTemplateBitmask(int archiveOutputFilenameTemplateBitmask) {
        this.archiveOutputFilenameTemplateBitmask = archiveOutputFilenameTemplateBitmask;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }
}
