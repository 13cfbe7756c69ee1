/*
 * Checked exception adding no state: each constructor passes its message and cause unchanged to
 * Exception, so callers must catch or declare it.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

public class UnauthorizedAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnauthorizedAccessException() {
        super();
    }

    public UnauthorizedAccessException(String message) {
        super(message);
    }

    public UnauthorizedAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnauthorizedAccessException(Throwable cause) {
        super(cause);
    }
}
