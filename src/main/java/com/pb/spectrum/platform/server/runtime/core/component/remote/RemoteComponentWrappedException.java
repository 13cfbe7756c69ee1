package com.pb.spectrum.platform.server.runtime.core.component.remote;

/**
 * Carries an exception thrown by a remote component back to the caller; the aspect unwraps it
 * and rethrows the original.
 */
public class RemoteComponentWrappedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteComponentWrappedException(Throwable cause) {
        super(cause);
    }
}
