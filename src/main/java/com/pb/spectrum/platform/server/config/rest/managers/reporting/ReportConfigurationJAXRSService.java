/*
 * Reads and replaces the system report configuration over JAX-RS at /reporting/configuration,
 * converting between the core ReportConfiguration and the JSON-bound ReportConfig. The core keeps
 * the three archive filename options as one integer bitmask, while ReportConfig holds them as
 * separate booleans, so getConfiguration decodes the mask and setConfiguration rebuilds it. Every
 * other setting is copied across directly. Neither endpoint catches exceptions, so manager
 * failures propagate to the JAX-RS runtime.
 */
package com.pb.spectrum.platform.server.config.rest.managers.reporting;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/reporting")
@Manager
public class ReportConfigurationJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(ReportConfigurationJAXRSService.class);
    private ReportConfigurationManager reportConfigurationManager;

    /**
     * Setter injection; both endpoints use this manager without a null check.
     */
    public void setReportConfigurationManager(ReportConfigurationManager reportConfigurationManager) {
        this.reportConfigurationManager = reportConfigurationManager;
    }

    @Path("/configuration")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ReportConfig getConfiguration() {
        ReportConfiguration reportConfiguration = reportConfigurationManager.getSystemReportConfiguration();
        // Filename template bits: 1 = date, 2 = source, 4 = stage
        int bitmask = reportConfiguration.getArchiveOutputFilenameTemplateBitmask();
        // Each test masks one bit and compares the result to that bit, which is true exactly when
        // the bit is set; e.g. a mask of 5 gives date true, source false and stage true.
        boolean outputFilenameDate = (bitmask & 1) == 1;
        boolean outputFilenameSource = (bitmask & 2) == 2;
        boolean outputFilenameStage = (bitmask & 4) == 4;

        // The argument order must match the ReportConfig constructor, where the three filename
        // booleans sit between the output format and the archive path.
        return new ReportConfig(
                reportConfiguration.getStoreSnapshot(),
                reportConfiguration.getArchiveReport(),
                reportConfiguration.getArchiveOverwriteExisting(),
                reportConfiguration.getDefaultOutputFormat(),
                outputFilenameDate,
                outputFilenameSource,
                outputFilenameStage,
                reportConfiguration.getArchivePath()
        );
    }

    @Path("/configuration")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setConfiguration(ReportConfig reportConfig) {
        // The mask is rebuilt from zero, so only bits 1, 2 and 4 are written, and any other bits
        // in the stored value are not kept; e.g. date and stage checked gives 1 | 4 = 5.
        int bitmask = 0;
        if (reportConfig.isOutputFilenameDate()) bitmask |= 1;
        if (reportConfig.isOutputFilenameSource()) bitmask |= 2;
        if (reportConfig.isOutputFilenameStage()) bitmask |= 4;

        // The whole configuration is replaced, not merged; fields missing from the JSON arrive as
        // false or null, except defaultOutputFormat, which stays "txt".
        ReportConfiguration reportConfiguration = new ReportConfiguration(
                reportConfig.isStoreSnapshot(),
                reportConfig.isArchiveReport(),
                reportConfig.isArchiveOverwriteExisting(),
                reportConfig.getDefaultOutputFormat(),
                bitmask,
                reportConfig.getArchivePath()
        );

        reportConfigurationManager.setSystemReportConfiguration(reportConfiguration);
        // Returns 200 with no entity.
        return Response.ok().build();
    }

    /**
     * Bean form of the report settings, with one boolean for each filename part, read and written
     * through plain getters and setters.
     */
    public static class ReportConfig {
        private boolean storeSnapshot;
        private boolean archiveReport;
        private boolean archiveOverwriteExisting;
        /**
         * This default holds only for the no-arg constructor when no format is set; the full
         * constructor overwrites it, even with null.
         */
        private String defaultOutputFormat = "txt";
        private boolean outputFilenameDate;
        private boolean outputFilenameSource;
        private boolean outputFilenameStage;
        private String archivePath;

        /**
         * Leaves the booleans false, archivePath null and the format at "txt".
         */
        public ReportConfig() {
        }

        public ReportConfig(boolean storeSnapshot,
                            boolean archiveReport,
                            boolean archiveOverwriteExisting,
                            String defaultOutputFormat,
                            boolean outputFilenameDate,
                            boolean outputFilenameSource,
                            boolean outputFilenameStage,
                            String archivePath) {
            this.storeSnapshot = storeSnapshot;
            this.archiveReport = archiveReport;
            this.archiveOverwriteExisting = archiveOverwriteExisting;
            this.defaultOutputFormat = defaultOutputFormat;
            this.outputFilenameDate = outputFilenameDate;
            this.outputFilenameSource = outputFilenameSource;
            this.outputFilenameStage = outputFilenameStage;
            this.archivePath = archivePath;
        }

        public boolean isStoreSnapshot() {
            return storeSnapshot;
        }

        public void setStoreSnapshot(boolean storeSnapshot) {
            this.storeSnapshot = storeSnapshot;
        }

        public boolean isArchiveReport() {
            return archiveReport;
        }

        public void setArchiveReport(boolean archiveReport) {
            this.archiveReport = archiveReport;
        }

        public boolean isArchiveOverwriteExisting() {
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

        public boolean isOutputFilenameDate() {
            return outputFilenameDate;
        }

        public void setOutputFilenameDate(boolean outputFilenameDate) {
            this.outputFilenameDate = outputFilenameDate;
        }

        public boolean isOutputFilenameSource() {
            return outputFilenameSource;
        }

        public void setOutputFilenameSource(boolean outputFilenameSource) {
            this.outputFilenameSource = outputFilenameSource;
        }

        public boolean isOutputFilenameStage() {
            return outputFilenameStage;
        }

        public void setOutputFilenameStage(boolean outputFilenameStage) {
            this.outputFilenameStage = outputFilenameStage;
        }

        public String getArchivePath() {
            return archivePath;
        }

        public void setArchivePath(String archivePath) {
            this.archivePath = archivePath;
        }
    }
}
