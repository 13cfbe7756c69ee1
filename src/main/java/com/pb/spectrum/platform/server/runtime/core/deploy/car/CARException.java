package com.pb.spectrum.platform.server.runtime.core.deploy.car;

/**
 * A CAR archive's content could not be read.
 */
public class CARException extends Exception {

    private static final long serialVersionUID = 1L;

    public CARException(String message) {
        super(message);
    }

    public CARException(String message, Throwable cause) {
        super(message, cause);
    }
}
