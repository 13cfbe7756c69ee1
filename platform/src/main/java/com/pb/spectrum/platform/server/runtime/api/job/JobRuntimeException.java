/*
 * Unchecked exception for job submission and waiting failures, declared on JobRuntimeProvider
 * methods; its constructors only forward message and cause to RuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

public class JobRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JobRuntimeException() {
        super();
    }

    public JobRuntimeException(String message) {
        super(message);
    }

    public JobRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobRuntimeException(Throwable cause) {
        super(cause);
    }
}
