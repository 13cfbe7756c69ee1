/*
 * The server answered a shell request with a status outside 2xx; the body is its message.
 */
package com.pb.spectrum.api.cli;

import javax.ws.rs.core.Response.Status;

public class CliRESTException extends CliException {
    private final Status status;
    private final String serverMessage;

    public CliRESTException(int statusCode, String serverMessage) {
        super("HTTP " + statusCode + (serverMessage == null || serverMessage.isEmpty() ? "" : ": " + serverMessage));
        // null for a code that Response.Status does not name
        this.status = Status.fromStatusCode(statusCode);
        this.serverMessage = serverMessage;
    }

    public Status getStatus() {
        return status;
    }

    public String getServerMessage() {
        return serverMessage;
    }
}
