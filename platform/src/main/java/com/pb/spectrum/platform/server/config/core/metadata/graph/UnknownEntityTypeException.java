/*
 * Reports an unrecognized entity type as an EntityException whose message is "Unknown entity type:
 * " followed by the given type string.
 */
package com.pb.spectrum.platform.server.config.core.metadata.graph;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;

public class UnknownEntityTypeException extends EntityException {

    private static final long serialVersionUID = 1L;

    public UnknownEntityTypeException(String entityType) {
        super("Unknown entity type: " + entityType);
    }
}
