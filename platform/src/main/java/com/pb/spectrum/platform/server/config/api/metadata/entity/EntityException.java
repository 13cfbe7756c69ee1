/*
 * Checked exception that the entity browser and entity type lookups declare; the two-argument form
 * keeps the cause.
 */
package com.pb.spectrum.platform.server.config.api.metadata.entity;

public class EntityException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntityException(String message) {
        super(message);
    }

    public EntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
