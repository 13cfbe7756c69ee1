package com.pb.spectrum.api.metadata;

import java.util.Map;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;

/** The platform's metadata persisters, handed to deployed modules. */
public interface MetadataPersisterProvider {

    /** Saves the entity of a registered entity type: its properties, the type's id field among them. */
    void persist(String entityType, Map<String, Object> properties) throws EntityException;

    /** Removes the entity of the type with that id, and its edges. */
    void remove(String entityType, Object entityId) throws EntityException;
}
