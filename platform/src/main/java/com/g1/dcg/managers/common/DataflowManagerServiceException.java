/*
 * Checked exception for dataflow manager service failures, with a message and optionally the
 * cause.
 */
package com.g1.dcg.managers.common;

public class DataflowManagerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataflowManagerServiceException(String message) {
        super(message);
    }

    public DataflowManagerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
