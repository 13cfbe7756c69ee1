/*
 * Checked exception for sorter failures, with the four usual Exception constructors: none,
 * message, message with cause, and cause.
 */
package com.g1.dcg.stage.sort;

public class SortException extends Exception {
    private static final long serialVersionUID = 1L;

    public SortException() {
        super();
    }

    public SortException(String message) {
        super(message);
    }

    public SortException(String message, Throwable cause) {
        super(message, cause);
    }

    public SortException(Throwable cause) {
        super(cause);
    }
}
