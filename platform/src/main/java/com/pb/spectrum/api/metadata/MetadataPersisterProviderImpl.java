/*
 * Passes persist and remove unchanged to the metadata graph manager, and EntityException from it
 * reaches the caller as is. The field starts null, so setMetadataGraphManager must run before
 * either call.
 */
package com.pb.spectrum.api.metadata;

import java.util.Map;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.core.metadata.graph.MetadataGraphManagerImpl;

/** The platform's metadata persisters handed to deployed modules: entities go into the metadata graph. */
public class MetadataPersisterProviderImpl implements MetadataPersisterProvider {

    private MetadataGraphManagerImpl metadataGraphManager;

    public void setMetadataGraphManager(MetadataGraphManagerImpl metadataGraphManager) {
        this.metadataGraphManager = metadataGraphManager;
    }

    public void persist(String entityType, Map<String, Object> properties) throws EntityException {
        metadataGraphManager.persistEntity(entityType, properties);
    }

    public void remove(String entityType, Object entityId) throws EntityException {
        metadataGraphManager.removeEntity(entityType, entityId);
    }
}
