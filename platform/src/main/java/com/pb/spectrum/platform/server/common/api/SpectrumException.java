/*
 * The checked base of the platform's errors; its constructors hand the message and cause straight
 * to Exception and add no fields.
 */
package com.pb.spectrum.platform.server.common.api;

public class SpectrumException extends Exception {

    private static final long serialVersionUID = 1L;

    public SpectrumException() {
        super();
    }

    public SpectrumException(String message) {
        super(message);
    }

    public SpectrumException(String message, Throwable cause) {
        super(message, cause);
    }

    public SpectrumException(Throwable cause) {
        super(cause);
    }
}
