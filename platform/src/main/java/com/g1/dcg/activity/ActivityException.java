/*
 * Checked exception raised when an activity cannot run or stop; the four constructors mirror
 * Exception's own.
 */
package com.g1.dcg.activity;

public class ActivityException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActivityException() {
        super();
    }

    public ActivityException(String message) {
        super(message);
    }

    public ActivityException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityException(Throwable cause) {
        super(cause);
    }
}
