package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;

/**
 * The metadata graph could not be read or written, or holds no such entity.
 */
public class GraphPersistenceException extends EntityException {

    private static final long serialVersionUID = 1L;

    public GraphPersistenceException(String message) {
        super(message);
    }

    public GraphPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
