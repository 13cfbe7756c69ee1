/*
 * Checked failure of message processing. Service.process wraps I/O, class and cast errors, and any
 * throwable the server replies with, in it.
 */
package com.g1.dcg.message;

public class MessageProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageProcessingException(String message) {
        super(message);
    }

    public MessageProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageProcessingException(Throwable cause) {
        super(cause);
    }
}
