/*
 * Checked exception that LoggingConfigurationProvider's add and remove methods declare; its four
 * constructors match Exception's, so a message, a cause, both or neither may be given.
 */
package com.pb.spectrum.platform.server.config.api.logging;

public class LoggingConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoggingConfigurationException() {
        super();
    }

    public LoggingConfigurationException(String message) {
        super(message);
    }

    public LoggingConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoggingConfigurationException(Throwable cause) {
        super(cause);
    }
}
