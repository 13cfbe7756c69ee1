package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import java.io.IOException;

/**
 * Exception class that indicates a particular access failure and access configuration violation, so that the message
 * can surface as an error to the client and the end-user will have a better understanding of what went wrong.
 */
@SuppressWarnings("serial")
public class AccessViolationException extends IOException {
    public AccessViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
