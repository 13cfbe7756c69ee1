package com.pb.spectrum.platform.server.config.api.metadata.entity;

import java.util.Collection;

/**
 * Browses the metadata entities by kind.
 */
public interface EntityBrowserProvider {

    Collection<EntityType> listEntityTypes() throws EntityException;

    EntityType getEntityType(String name) throws EntityException;

    /** The entities the parameter names, from offset, at most limit of them. */
    Collection<EntityValue> listEntities(EntityParameter parameter, long offset, long limit) throws EntityException;
}
