/*
 * The failure of a remote stage's run, sent back as the message and stack trace of its cause.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

public class ExceptionMessage implements RemoteStageMessage {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final String stacktrace;

    public ExceptionMessage(String message, String stacktrace) {
        this.message = message;
        this.stacktrace = stacktrace;
    }

    public String getMessage() {
        return message;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    @Override
    public String toString() {
        return "ExceptionMessage[" + message + "]";
    }
}
