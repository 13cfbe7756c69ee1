package com.pb.spectrum.platform.server.common.remote;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * A remote server could not be reached or used.
 */
public class RemoteServerException extends SpectrumException {

    private static final long serialVersionUID = 1L;

    public RemoteServerException(String message) {
        super(message);
    }

    public RemoteServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
