package com.pb.spectrum.platform.server.config.api.metadata.entity;

/**
 * Which entities to list: those of a kind, or those within one entity of it (entityId).
 */
public class EntityParameter {

    private final String entityType;
    private final String entityId;

    public EntityParameter(String entityType, String entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityId() {
        return entityId;
    }
}
