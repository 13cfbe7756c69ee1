/*
 * Checked exception named for stage metadata errors, carrying a message, a cause, or both through
 * the standard Exception constructors.
 */
package com.g1.dcg.stage;

public class StageMetadataException extends Exception {

    private static final long serialVersionUID = 1L;

    public StageMetadataException(String message) {
        super(message);
    }

    public StageMetadataException(String message, Throwable cause) {
        super(message, cause);
    }

    public StageMetadataException(Throwable cause) {
        super(cause);
    }
}
