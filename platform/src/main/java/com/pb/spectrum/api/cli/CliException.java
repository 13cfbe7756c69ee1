/*
 * A shell command's failure to reach or talk to the server.
 */
package com.pb.spectrum.api.cli;

public class CliException extends Exception {
    public CliException(String message) {
        super(message);
    }

    public CliException(String message, Throwable cause) {
        super(message, cause);
    }
}
