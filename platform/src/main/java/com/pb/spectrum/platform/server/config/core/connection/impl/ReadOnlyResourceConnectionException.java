/*
 * Checked exception with only a message and no cause; the fixed serialVersionUID keeps its
 * serialized form stable.
 */
package com.pb.spectrum.platform.server.config.core.connection.impl;

public class ReadOnlyResourceConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReadOnlyResourceConnectionException(String message) {
        super(message);
    }
}
