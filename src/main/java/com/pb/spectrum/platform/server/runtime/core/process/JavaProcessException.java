/*
 * Checked exception that JavaProcessCallback.onProcessDestroy may throw; it holds only what the
 * four usual Exception constructors pass up, a message, a cause or both.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

public class JavaProcessException extends Exception {
    private static final long serialVersionUID = 1L;

    public JavaProcessException() {
        super();
    }

    public JavaProcessException(String message) {
        super(message);
    }

    public JavaProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public JavaProcessException(Throwable cause) {
        super(cause);
    }
}
