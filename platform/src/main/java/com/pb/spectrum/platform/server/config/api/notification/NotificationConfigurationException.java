/*
 * Checked exception with Exception's four constructors, so a message, a cause, both or neither may
 * be given; the cause-only form takes its message from the cause's toString.
 */
package com.pb.spectrum.platform.server.config.api.notification;

public class NotificationConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotificationConfigurationException() {
        super();
    }

    public NotificationConfigurationException(String message) {
        super(message);
    }

    public NotificationConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotificationConfigurationException(Throwable cause) {
        super(cause);
    }
}
