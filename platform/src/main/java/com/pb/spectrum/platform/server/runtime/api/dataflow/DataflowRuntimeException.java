/*
 * An unchecked exception for dataflow runtime failures, so callers need not declare it; each
 * constructor only passes the message and cause on.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow;

public class DataflowRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataflowRuntimeException(String message) {
        super(message);
    }

    public DataflowRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataflowRuntimeException(Throwable cause) {
        super(cause);
    }
}
