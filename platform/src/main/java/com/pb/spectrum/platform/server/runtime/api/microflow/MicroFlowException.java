/*
 * Unchecked exception for micro-flow failures; its constructors only pass message and cause to
 * RuntimeException, and it adds no fields.
 */
package com.pb.spectrum.platform.server.runtime.api.microflow;

public class MicroFlowException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MicroFlowException(String message) {
        super(message);
    }

    public MicroFlowException(String message, Throwable cause) {
        super(message, cause);
    }

    public MicroFlowException(Throwable cause) {
        super(cause);
    }
}
