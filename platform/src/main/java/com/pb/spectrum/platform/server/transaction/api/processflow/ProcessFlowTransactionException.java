/*
 * Checked exception thrown by process flow history operations, for instance for an unknown or
 * duplicate run id or a missing activity; it has the usual four constructors.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

public class ProcessFlowTransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessFlowTransactionException() {
        super();
    }

    public ProcessFlowTransactionException(String message) {
        super(message);
    }

    public ProcessFlowTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessFlowTransactionException(Throwable cause) {
        super(cause);
    }
}
