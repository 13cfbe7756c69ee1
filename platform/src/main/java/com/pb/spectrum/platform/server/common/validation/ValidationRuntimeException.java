package com.pb.spectrum.platform.server.common.validation;

public class ValidationRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidationRuntimeException(String message) {
        super(message);
    }

    public ValidationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationRuntimeException(Throwable cause) {
        super(cause);
    }
}
