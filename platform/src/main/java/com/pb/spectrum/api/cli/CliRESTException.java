/*
 * The server answered a shell request with a status outside 2xx; the body is its message.
 */
package com.pb.spectrum.api.cli;

import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.Status.Family;
import javax.ws.rs.core.Response.StatusType;

public class CliRESTException extends CliException {
    private final int statusCode;
    private final String serverMessage;

    public CliRESTException(int statusCode, String serverMessage) {
        super("HTTP " + statusCode + (serverMessage == null || serverMessage.isEmpty() ? "" : ": " + serverMessage));
        this.statusCode = statusCode;
        this.serverMessage = serverMessage;
    }

    /** The named Response.Status of the code, or for a code it does not name one that equals none of them. */
    public StatusType getStatus() {
        Status named = Status.fromStatusCode(statusCode);
        if (named != null) {
            return named;
        }
        return new StatusType() {
            public int getStatusCode() {
                return statusCode;
            }

            public Family getFamily() {
                return Family.familyOf(statusCode);
            }

            public String getReasonPhrase() {
                return "";
            }
        };
    }

    /** The body of the answer, or the status and its reason when the body is empty. */
    public String getServerMessage() {
        if (serverMessage == null || serverMessage.isEmpty()) {
            StatusType status = getStatus();
            return "HTTP " + statusCode + (status.getReasonPhrase().isEmpty() ? "" : " " + status.getReasonPhrase());
        }
        return serverMessage;
    }
}
