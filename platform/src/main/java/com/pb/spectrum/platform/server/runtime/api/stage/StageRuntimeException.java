/*
 * Unchecked exception for stage runtime failures; the four constructors mirror RuntimeException's,
 * taking a message, a cause, both, or nothing.
 */
package com.pb.spectrum.platform.server.runtime.api.stage;

public class StageRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StageRuntimeException() {
        super();
    }

    public StageRuntimeException(String message) {
        super(message);
    }

    public StageRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public StageRuntimeException(Throwable cause) {
        super(cause);
    }
}
