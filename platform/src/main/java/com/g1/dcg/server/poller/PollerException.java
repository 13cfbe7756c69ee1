/*
 * Checked exception for polling failures. DeploymentScanner.poll throws it when a monitored folder
 * is missing; the usual four constructor forms are provided.
 */
package com.g1.dcg.server.poller;

public class PollerException extends Exception {
    private static final long serialVersionUID = 1L;

    public PollerException() {
        super();
    }

    public PollerException(String message) {
        super(message);
    }

    public PollerException(String message, Throwable cause) {
        super(message, cause);
    }

    public PollerException(Throwable cause) {
        super(cause);
    }
}
