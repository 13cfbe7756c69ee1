/*
 * Keeps every vertex of the metadata graph in one list, with ids from a counter. Each edge is
 * stored on both of its end vertices, so either end can walk it. Entity types come from the type
 * configuration provider and are matched by name anywhere in their tree; a type's label and id
 * field pick out its vertices. Lineage and impact run a breadth-first walk from one start vertex,
 * copying what they reach into a detached graph that stops growing at maxNodeCount vertices. Every
 * access to the vertex list happens under this instance's lock.
 */
package com.pb.spectrum.platform.server.config.core.metadata.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.GraphPersistenceException;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityBrowserProvider;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityParameter;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityTypeConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityValue;

/**
 * The metadata graph in memory: edges point from what an entity comes from to what uses it.
 * Lineage follows incoming edges, impact outgoing ones, answering a copy of at most maxNodeCount vertices.
 */
public class MetadataGraphManagerImpl implements MetadataGraphManager, EntityBrowserProvider {

    private EntityTypeConfigurationProvider entityTypeConfigurationProvider;
    /**
     * The order of this list is the order of lookups, so findVertex returns the earliest matching
     * vertex.
     */
    private final List<MemoryVertex> vertices = new ArrayList<MemoryVertex>();
    /**
     * Last id handed out: the first vertex gets 1, and ids are not reused after a removal.
     */
    private long nextId;

    public void setEntityTypeConfigurationProvider(EntityTypeConfigurationProvider entityTypeConfigurationProvider) {
        this.entityTypeConfigurationProvider = entityTypeConfigurationProvider;
    }

    public LIAResult findLineage(String entityType, String entityId, long maxNodeCount) throws EntityException {
        // Lineage walks against edge direction: from the entity to the vertices whose edges point
        // into it, then to theirs, and so on.
        return find(entityType, entityId, maxNodeCount, Direction.INCOMING);
    }

    public LIAResult findImpactAnalysis(String entityType, String entityId, long maxNodeCount) throws EntityException {
        return find(entityType, entityId, maxNodeCount, Direction.OUTGOING);
    }

    private synchronized LIAResult find(String typeName, String entityId, long maxNodeCount, Direction direction) throws EntityException {
        EntityType type = requireEntityType(typeName);
        MemoryVertex start = null;
        // The scan does not stop at a match, so if several vertices carry the id, the last one in
        // list order becomes the start. Ids are compared as text: a stored Long 42 matches
        // entityId "42", and a missing id property compares as "null".
        for (MemoryVertex vertex : ofType(type)) {
            if (entityId.equals(String.valueOf(vertex.getProperty(type.getFieldIdName())))) {
                start = vertex;
            }
        }
        if (start == null) {
            throw new GraphPersistenceException("No " + typeName + " with id " + entityId);
        }
        // An identity map from each original vertex to its copy. It marks visited vertices and
        // also counts the result size, start included.
        Map<MemoryVertex, MemoryVertex> copies = new IdentityHashMap<MemoryVertex, MemoryVertex>();
        copies.put(start, start.copy());
        Deque<MemoryVertex> queue = new ArrayDeque<MemoryVertex>();
        queue.add(start);
        boolean maxReached = false;
        // A vertex is queued only when it is first copied, so each vertex is expanded at most
        // once.
        while (!queue.isEmpty()) {
            MemoryVertex vertex = queue.poll();
            for (Edge edge : vertex.getEdges(direction)) {
                MemoryVertex other = (MemoryVertex) (direction == Direction.INCOMING ? edge.getStart() : edge.getEnd());
                MemoryVertex copy = copies.get(other);
                if (copy == null) {
                    // The limit is checked before a new vertex is copied. With maxNodeCount 3 and
                    // a start that has four neighbours, two are copied and the other two only set
                    // maxReached. Edges to vertices already copied are still added, and a limit of
                    // 0 or 1 still returns the start copy.
                    if (copies.size() >= maxNodeCount) {
                        maxReached = true;
                        continue;
                    }
                    copy = other.copy();
                    copies.put(other, copy);
                    queue.add(other);
                }
                // The copied edge keeps the original direction: in lineage the neighbour is the
                // edge's start, in impact it is the edge's end.
                MemoryVertex from = direction == Direction.INCOMING ? copy : copies.get(vertex);
                MemoryVertex to = direction == Direction.INCOMING ? copies.get(vertex) : copy;
                // Edge properties go into the new edge's own map. The copies share no edges with
                // the live graph.
                from.addEdge(edge.getLabel(), Direction.OUTGOING, to).setProperties(edge.getProperties());
            }
        }
        return new LIAResult(copies.get(start), maxReached);
    }

    public Collection<EntityType> listEntityTypes() throws EntityException {
        return entityTypeConfigurationProvider.listEntityTypes();
    }

    public EntityType getEntityType(String name) throws EntityException {
        return find(name, listEntityTypes());
    }

    private EntityType find(String name, Collection<EntityType> types) {
        if (types != null) {
            for (EntityType type : types) {
                // Searches depth-first through each type's children; the first type in list order
                // whose name matches wins.
                EntityType found = Objects.equals(name, type.getName()) ? type : find(name, type.getChildren());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The entities of the kind, or those of the kind next to the entity whose id is entityId. */
    public synchronized Collection<EntityValue> listEntities(EntityParameter parameter, long offset, long limit) throws EntityException {
        EntityType type = requireEntityType(parameter.getEntityType());
        Collection<MemoryVertex> found = new LinkedHashSet<MemoryVertex>();
        // Without an entity id, every vertex carrying the type's label is listed, in vertex-list
        // order.
        if (parameter.getEntityId() == null) {
            found.addAll(ofType(type));
        } else {
            // With an id, each parent type named in getAllParents is resolved, and names that
            // resolve to no type are skipped. Neighbours are taken over edges in both directions.
            // The set drops a vertex that is reached through several edges or parents.
            for (String parentName : type.getAllParents() == null ? new ArrayList<String>() : type.getAllParents()) {
                EntityType parentType = getEntityType(parentName);
                for (MemoryVertex parent : parentType == null ? new ArrayList<MemoryVertex>() : ofType(parentType)) {
                    if (parameter.getEntityId().equals(String.valueOf(parent.getProperty(parentType.getFieldIdName())))) {
                        for (VertexRef neighbour : parent.getVertices(Direction.BOTH)) {
                            if (((MemoryVertex) neighbour).getLabels().contains(type.getLabelName())) {
                                found.add((MemoryVertex) neighbour);
                            }
                        }
                    }
                }
            }
        }
        List<EntityValue> values = new ArrayList<EntityValue>();
        long index = 0;
        for (MemoryVertex vertex : found) {
            // Paging counts every found vertex: offset 2 and limit 3 over 10 found give the third
            // to the fifth. The loop still runs to the end after the page is full.
            if (index++ >= offset && values.size() < limit) {
                EntityValue value = new EntityValue();
                value.setId(String.valueOf(vertex.getProperty(type.getFieldIdName())));
                Object label = vertex.getProperty(type.getFieldLabelName());
                value.setName(label == null ? null : label.toString());
                value.setType(type.getName());
                value.setProperties(vertex.getProperties());
                values.add(value);
            }
        }
        return values;
    }

    /** Adds a vertex of the label with the properties; callers that add edges lock this store. */
    public synchronized Vertex addVertex(String label, Map<String, Object> properties) {
        MemoryVertex vertex = new MemoryVertex(++nextId, label);
        // Properties are copied into the vertex's own map, so later changes to the caller's map
        // are not seen there.
        vertex.setProperties(properties);
        vertices.add(vertex);
        return vertex;
    }

    /** The vertices of the label. */
    public synchronized List<Vertex> listVertices(String label) {
        List<Vertex> result = new ArrayList<Vertex>();
        for (MemoryVertex vertex : vertices) {
            if (vertex.getLabels().contains(label)) {
                result.add(vertex);
            }
        }
        return result;
    }

    /** The vertex of the label whose property has the value, or null. */
    public synchronized Vertex findVertex(String label, String property, Object value) {
        // Compares with Objects.equals, so the stored value must be of the same class as value: an
        // Integer 1 does not match a stored Long 1.
        for (Vertex vertex : listVertices(label)) {
            if (Objects.equals(value, vertex.getProperty(property))) {
                return vertex;
            }
        }
        return null;
    }

    /** Takes the vertex and its edges out of the graph. */
    public synchronized void removeVertex(Vertex vertex) {
        // Each edge is taken off the neighbour's list as well, so no edge is left pointing at the
        // removed vertex.
        for (Edge edge : vertex.getEdges(Direction.BOTH)) {
            edge.remove();
        }
        // MemoryVertex does not override equals, so only this exact instance is removed.
        vertices.remove(vertex);
    }

    /** Sets the properties of the entity of the registered type (by its id field), adding it if new. */
    public synchronized Vertex persistEntity(String typeName, Map<String, Object> properties) throws EntityException {
        EntityType type = requireEntityType(typeName);
        // The entity is matched on its id property within the type's label. The properties of an
        // existing vertex are merged, so keys missing from the new map keep their old values.
        Vertex vertex = findVertex(type.getLabelName(), type.getFieldIdName(), properties.get(type.getFieldIdName()));
        if (vertex == null) {
            return addVertex(type.getLabelName(), properties);
        }
        vertex.setProperties(properties);
        return vertex;
    }

    /** Removes the entity of the registered type with that id, if there is one. */
    public synchronized void removeEntity(String typeName, Object entityId) throws EntityException {
        EntityType type = requireEntityType(typeName);
        Vertex vertex = findVertex(type.getLabelName(), type.getFieldIdName(), entityId);
        if (vertex != null) {
            removeVertex(vertex);
        }
    }

    private EntityType requireEntityType(String typeName) throws EntityException {
        EntityType type = getEntityType(typeName);
        if (type == null) {
            // An unknown type name fails here, before any vertex is read or changed.
            throw new UnknownEntityTypeException(typeName);
        }
        return type;
    }

    private List<MemoryVertex> ofType(EntityType type) {
        List<MemoryVertex> result = new ArrayList<MemoryVertex>();
        for (MemoryVertex vertex : vertices) {
            if (vertex.getLabels().contains(type.getLabelName())) {
                result.add(vertex);
            }
        }
        return result;
    }

    /**
     * A vertex holds the edges at both its ends in one list. An edge is added to the lists of both
     * its vertices and removed from both.
     */
    private static class MemoryVertex implements Vertex {
        private final Object id;
        private final List<String> labels = new ArrayList<String>();
        private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
        private final List<MemoryEdge> edges = new ArrayList<MemoryEdge>();

        MemoryVertex(Object id, String label) {
            this.id = id;
            labels.add(label);
        }

        MemoryVertex copy() {
            // The copy keeps the id, the first label and the same property values in a new map,
            // but takes no edges.
            MemoryVertex copy = new MemoryVertex(id, labels.get(0));
            copy.setProperties(properties);
            return copy;
        }

        public Object getId() {
            return id;
        }

        public Collection<String> getLabels() {
            return labels;
        }

        /** A snapshot, so callers may remove edges while they go through it. */
        public Iterable<Edge> getEdges(Direction direction) {
            List<Edge> result = new ArrayList<Edge>();
            for (MemoryEdge edge : edges) {
                // An edge counts as OUTGOING when this vertex is its start and as INCOMING
                // otherwise; BOTH takes every edge.
                if (direction == Direction.BOTH || (direction == Direction.OUTGOING) == (edge.start == this)) {
                    result.add(edge);
                }
            }
            return result;
        }

        public Iterable<VertexRef> getVertices(Direction direction) {
            List<VertexRef> result = new ArrayList<VertexRef>();
            for (Edge edge : getEdges(direction)) {
                result.add(edge.getStart() == this ? edge.getEnd() : edge.getStart());
            }
            return result;
        }

        public Edge addEdge(String label, Direction direction, Vertex other) {
            // INCOMING makes other the start and this vertex the end; any other direction makes
            // this vertex the start.
            MemoryEdge edge = direction == Direction.INCOMING ? new MemoryEdge(label, (MemoryVertex) other, this)
                    : new MemoryEdge(label, this, (MemoryVertex) other);
            edge.start.edges.add(edge);
            edge.end.edges.add(edge);
            return edge;
        }

        public Object getProperty(String name) {
            return properties.get(name);
        }

        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, Object> properties) {
            if (properties != null) {
                this.properties.putAll(properties);
            }
        }
    }

    /**
     * An edge's label and ends are fixed when it is created; only its property map can change.
     */
    private static class MemoryEdge implements Edge {
        private final String label;
        private final MemoryVertex start;
        private final MemoryVertex end;
        private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

        MemoryEdge(String label, MemoryVertex start, MemoryVertex end) {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel() {
            return label;
        }

        public VertexRef getStart() {
            return start;
        }

        public VertexRef getEnd() {
            return end;
        }

        /**
         * Removes the edge from the lists at both ends; the edge object itself can still be read.
         */
        public void remove() {
            start.edges.remove(this);
            end.edges.remove(this);
        }

        public Object getProperty(String name) {
            return properties.get(name);
        }

        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, Object> properties) {
            if (properties != null) {
                this.properties.putAll(properties);
            }
        }
    }
}
