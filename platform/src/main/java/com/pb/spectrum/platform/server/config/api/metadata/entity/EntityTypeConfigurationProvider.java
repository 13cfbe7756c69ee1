package com.pb.spectrum.platform.server.config.api.metadata.entity;

import java.util.Collection;
import java.util.List;

/**
 * The kinds of metadata entity, as deployed archives define them.
 */
public interface EntityTypeConfigurationProvider {

    Collection<EntityType> listEntityTypes() throws EntityException;

    /** Registers the kinds an archive defines, under the archive's name. */
    void registerEntityTypes(String deploymentName, List<EntityType> entityTypes);

    void unregisterEntityTypes(String deploymentName);
}
