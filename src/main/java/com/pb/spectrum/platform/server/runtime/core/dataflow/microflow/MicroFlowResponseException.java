/*
 * The failure of a microflow on the server that ran it, carried back to the distributing stage as
 * its message and the stack trace of its cause.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

public class MicroFlowResponseException extends MicroFlowException {

    private static final long serialVersionUID = 1L;

    private final String causeStackTrace;

    public MicroFlowResponseException(String message, String causeStackTrace) {
        super(message);
        this.causeStackTrace = causeStackTrace;
    }

    public String getCauseStackTrace() {
        return causeStackTrace;
    }
}
