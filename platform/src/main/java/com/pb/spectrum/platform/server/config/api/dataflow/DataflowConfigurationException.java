/*
 * Exception for failures in reading, saving, exporting or registering dataflows. It extends
 * SpectrumException, and each of its three constructors passes a message, a cause or both straight
 * up.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class DataflowConfigurationException extends SpectrumException {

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
