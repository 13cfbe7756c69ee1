/*
 * A checked exception for failures in running a stage remotely, offering the usual message and
 * cause constructors.
 */
package com.pb.spectrum.platform.server.config.api.dataflow.remote;

public class RemoteStageException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteStageException(String message) {
        super(message);
    }

    public RemoteStageException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteStageException(Throwable cause) {
        super(cause);
    }
}
