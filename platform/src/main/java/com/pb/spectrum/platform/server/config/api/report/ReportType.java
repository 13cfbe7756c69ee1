package com.pb.spectrum.platform.server.config.api.report;

/** Where a report template comes from: a deployed archive or an import by a user. */
public enum ReportType {
    Deployed, Imported
}
