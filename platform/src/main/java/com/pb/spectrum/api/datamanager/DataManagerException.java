/*
 * Checked exception of the data manager calls. It takes a message, and optionally the cause, which
 * is kept for its stack trace.
 */
package com.pb.spectrum.api.datamanager;

public class DataManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataManagerException(String message) {
        super(message);
    }

    public DataManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
