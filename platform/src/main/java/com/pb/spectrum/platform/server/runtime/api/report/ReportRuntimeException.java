/*
 * Unchecked exception for report runtime failures; its four constructors mirror
 * RuntimeException's, so callers need no throws clause and may attach a cause.
 */
package com.pb.spectrum.platform.server.runtime.api.report;

public class ReportRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReportRuntimeException() {
        super();
    }

    public ReportRuntimeException(String message) {
        super(message);
    }

    public ReportRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportRuntimeException(Throwable cause) {
        super(cause);
    }
}
