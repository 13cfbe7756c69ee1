/*
 * Checked exception for report failures, declared by Reportable.readData, with the three usual
 * message and cause constructors.
 */
package com.g1.dcg.stage;

public class ReportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportException(Throwable cause) {
        super(cause);
    }
}
