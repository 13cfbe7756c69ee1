/*
 * Checked exception that carries only a message, with no cause, so callers must declare or catch
 * it.
 */
package com.pb.spectrum.platform.server.config.core.connection.impl;

public class DuplicateNameException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuplicateNameException(String message) {
        super(message);
    }
}
