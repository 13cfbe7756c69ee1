/*
 * The unchecked base of the platform's runtime errors; its constructors only forward the message
 * and cause to RuntimeException.
 */
package com.pb.spectrum.platform.server.common.api;

public class SpectrumRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SpectrumRuntimeException() {
        super();
    }

    public SpectrumRuntimeException(String message) {
        super(message);
    }

    public SpectrumRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SpectrumRuntimeException(Throwable cause) {
        super(cause);
    }
}
