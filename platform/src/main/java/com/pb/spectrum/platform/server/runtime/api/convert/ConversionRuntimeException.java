/*
 * A checked exception for failed type conversions in the runtime; its three constructors only pass
 * the message and cause on to Exception.
 */
package com.pb.spectrum.platform.server.runtime.api.convert;

public class ConversionRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionRuntimeException(String message) {
        super(message);
    }

    public ConversionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConversionRuntimeException(Throwable cause) {
        super(cause);
    }
}
