/*
 * An unchecked subtype of SpectrumRuntimeException; each of its four constructors passes its
 * message and cause straight to the superclass and adds no state.
 */
package com.pb.spectrum.platform.server.common.api;

public class SpectrumApplicationException extends SpectrumRuntimeException {

    private static final long serialVersionUID = 1L;

    public SpectrumApplicationException() {
        super();
    }

    public SpectrumApplicationException(String message) {
        super(message);
    }

    public SpectrumApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SpectrumApplicationException(Throwable cause) {
        super(cause);
    }
}
