/*
 * Checked exception for job history failures. Like Exception, it can be built with no arguments, a
 * message, a cause, or both.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

public class JobTransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobTransactionException() {
        super();
    }

    public JobTransactionException(String message) {
        super(message);
    }

    public JobTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobTransactionException(Throwable cause) {
        super(cause);
    }
}
