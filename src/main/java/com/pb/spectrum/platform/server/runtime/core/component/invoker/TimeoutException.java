package com.pb.spectrum.platform.server.runtime.core.component.invoker;

/**
 * A remote component process did not answer in time.
 */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }
}
