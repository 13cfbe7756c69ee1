/*
 * A failure reading or writing rows of a microflow or remote stage, e.g. a data file that cannot
 * be opened.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

public class DataMapIOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataMapIOException(Throwable cause) {
        super(cause);
    }
}
