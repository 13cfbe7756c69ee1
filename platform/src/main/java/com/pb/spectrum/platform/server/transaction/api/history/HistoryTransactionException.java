/*
 * Checked exception declared by every HistoryTransactionProvider method; both constructors take a
 * message argument.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

public class HistoryTransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public HistoryTransactionException(String message) {
        super(message);
    }

    public HistoryTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
