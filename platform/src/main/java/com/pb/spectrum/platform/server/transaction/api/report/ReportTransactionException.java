/*
 * Checked exception of report lookups, thrown for instance when listReports finds no run with the
 * given id.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

public class ReportTransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportTransactionException(String message) {
        super(message);
    }

    public ReportTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
