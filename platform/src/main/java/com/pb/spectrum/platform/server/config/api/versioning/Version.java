package com.pb.spectrum.platform.server.config.api.versioning;

import java.io.Serializable;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;

/**
 * A saved version of a flow (dataflow or process flow): which entity, of which type.
 */
public abstract class Version implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The name the entity is saved and exposed under. */
    public abstract String getEntityId();

    public abstract EntityType getEntityType();
}
