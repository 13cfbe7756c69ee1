/*
 * Checked exception for process flow configuration failures. It offers the four standard Exception
 * constructors, so a message, a cause or both can be passed on unchanged.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

public class ProcessFlowConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessFlowConfigurationException() {
        super();
    }

    public ProcessFlowConfigurationException(String message) {
        super(message);
    }

    public ProcessFlowConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessFlowConfigurationException(Throwable cause) {
        super(cause);
    }
}
