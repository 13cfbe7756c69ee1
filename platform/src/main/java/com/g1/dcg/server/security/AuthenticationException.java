/*
 * Unchecked exception for sign-in failures with the usual four constructors; it is a separate
 * class from Spring Security's AuthenticationException.
 */
package com.g1.dcg.server.security;

public class AuthenticationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
