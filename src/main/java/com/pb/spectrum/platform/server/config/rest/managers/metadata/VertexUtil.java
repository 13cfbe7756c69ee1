/*
 * Resolves which configured entity type a graph vertex belongs to, then derives the vertex's id
 * and display name from that type's configured fields. The resolved type is cached on the vertex
 * as a property. A private sentinel stands for a vertex that no type matches, and in that case id
 * and name fall back to the vertex's own id and labels.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata;

import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityTypeConfigurationProvider;

import java.util.Collection;

/**
 * VertexUtil - Vertex utility methods
 *
 */
public class VertexUtil {
    /**
     * Compared by identity, so only this instance means unknown, never a configured type.
     */
    private static final EntityType UNKNOWN_ENTITY_TYPE = new EntityType();

    private EntityTypeConfigurationProvider entityTypeConfigurationProvider;

    public void setEntityTypeConfigurationProvider(EntityTypeConfigurationProvider entityTypeConfigurationProvider) {
        this.entityTypeConfigurationProvider = entityTypeConfigurationProvider;
    }

    public boolean isValidType(Vertex vertex) throws EntityException {
        return getType(vertex) != UNKNOWN_ENTITY_TYPE;
    }

    public EntityType getType(Vertex vertex) throws EntityException {
        final String ENTITY_TYPE = "MetadataEntityType";
        EntityType entityType = (EntityType) vertex.getProperty(ENTITY_TYPE);
        // On a cache miss, the provider's types are searched and the result is stored, the
        // sentinel included, so later calls skip the search. A vertex once marked unknown stays
        // unknown.
        if (entityType == null) {
            entityType = getType(vertex, entityTypeConfigurationProvider.listEntityTypes());
            if (entityType == null) {
                entityType = UNKNOWN_ENTITY_TYPE;
            }
            vertex.setProperty(ENTITY_TYPE, entityType);
        }
        return entityType;
    }

    public String getId(Vertex vertex) throws EntityException {
        EntityType entityType = getType(vertex);
        return getId(vertex, entityType);
    }

    public String getId(Vertex vertex, EntityType entityType) {
        assert vertex != null;
        // For an unknown type the id is the vertex id, a '|' and the labels' string form.
        if (entityType == UNKNOWN_ENTITY_TYPE) {
            return vertex.getId() + "|" + vertex.getLabels();
        } else {
            Object id = vertex.getProperty(entityType.getFieldIdName());
            return id.toString();
        }
    }

    public String getName(Vertex vertex) throws EntityException {
        return getName(vertex, getType(vertex));
    }

    public String getName(Vertex vertex, EntityType entityType) {
        assert vertex != null;
        if (entityType == UNKNOWN_ENTITY_TYPE) {
            return vertex.getLabels().toString();
        } else {
            Object name = vertex.getProperty(entityType.getFieldLabelName());
            return name == null ? null : name.toString();
        }
    }

    private EntityType getType(Vertex vertex, Collection<EntityType> types) {
        // Depth-first in list order: a type's label name is matched case-insensitively against
        // every vertex label before its children are tried, and its children before the next
        // sibling. For example, with [Source with child Table] and a vertex labelled table, Source
        // fails and then Table matches.
        for (EntityType entityType : types) {
            for (String label : vertex.getLabels()) {
                if (entityType.getLabelName().equalsIgnoreCase(label)) {
                    return entityType;
                }
            }
            if (entityType.getChildren() != null && entityType.getChildren().size() > 0) {
                EntityType result = getType(vertex, entityType.getChildren());
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
