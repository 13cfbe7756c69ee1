/*
 * Thrown when a row is written to a port that was already closed, usually by an abort.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public class AbortedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AbortedException() {
        super("The port is closed");
    }
}
