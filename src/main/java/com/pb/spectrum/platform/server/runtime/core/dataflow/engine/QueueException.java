/*
 * A failure of a channel queue other than an interrupt.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public class QueueException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
