package com.pb.spectrum.platform.server.runtime.core.deploy.builder;

/**
 * A CAR component specification could not be built from its XML.
 */
public class BuildException extends Exception {

    private static final long serialVersionUID = 1L;

    public BuildException(String message) {
        super(message);
    }

    public BuildException(String message, Throwable cause) {
        super(message, cause);
    }

    public BuildException(Throwable cause) {
        super(cause);
    }
}
