package com.pb.spectrum.platform.server.runtime.api.type;

/**
 * A data type could not be registered, found or loaded.
 */
public class TypeRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypeRuntimeException(String message) {
        super(message);
    }

    public TypeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypeRuntimeException(Throwable cause) {
        super(cause);
    }
}
