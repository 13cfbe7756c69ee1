/*
 * Checked exception thrown by the task store, for example when it records that a task ran. Its
 * four constructors pass the message and cause straight to Exception, so either may be null.
 */
package com.pb.spectrum.platform.server.config.api.task;

public class TaskConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaskConfigurationException() {
        super();
    }

    public TaskConfigurationException(String message) {
        super(message);
    }

    public TaskConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskConfigurationException(Throwable cause) {
        super(cause);
    }
}
