package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

/**
 * Standard but specific checked exception wrapper for file system processing issues when accessing local server
 * directories. This generally wraps movement errors in directories and other exceptions when a root directory mount
 * ceiling is in place and access to those restricted directories / files is attempted.
 */
@SuppressWarnings("serial")
public class LocalSystemRuntimeException extends Exception {

    public LocalSystemRuntimeException(String message) {
        super(message);
    }

    public LocalSystemRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocalSystemRuntimeException(Throwable cause) {
        super(cause);
    }
}
