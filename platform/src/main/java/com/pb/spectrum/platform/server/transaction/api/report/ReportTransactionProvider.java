package com.pb.spectrum.platform.server.transaction.api.report;

import java.util.Collection;

/**
 * The stored reports of flow runs.
 */
public interface ReportTransactionProvider {

    /** The reports of one run. */
    Collection<ReportDescriptor> listReports(String flowId) throws ReportTransactionException;

    /** The report of that id with its contents, or null. */
    Report getReport(String reportId) throws ReportTransactionException;
}
