package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataflowConfigurationException(String message) {
        super(message);
    }

    public DataflowConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataflowConfigurationException(Throwable cause) {
        super(cause);
    }
}
