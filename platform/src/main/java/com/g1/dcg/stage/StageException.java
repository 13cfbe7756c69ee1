/*
 * Checked exception declared by Stage.execute and Settings.initialize, with message-only,
 * message-with-cause and cause-only constructors.
 */
package com.g1.dcg.stage;

public class StageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StageException(String message) {
        super(message);
    }

    public StageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StageException(Throwable cause) {
        super(cause);
    }
}
