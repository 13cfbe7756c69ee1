/*
 * Unchecked exception for process flow run failures; the four constructors only forward message
 * and cause to RuntimeException and add no state.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

public class ProcessFlowRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProcessFlowRuntimeException() {
        super();
    }

    public ProcessFlowRuntimeException(String message) {
        super(message);
    }

    public ProcessFlowRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessFlowRuntimeException(Throwable cause) {
        super(cause);
    }
}
