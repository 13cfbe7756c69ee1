package com.pb.spectrum.api.persistence.graph;

import java.util.Collection;

/**
 * A loaded vertex of the metadata graph: its id, labels, edges and neighbours.
 */
public interface Vertex extends VertexRef {

    Object getId();

    Collection<String> getLabels();

    Iterable<Edge> getEdges(Direction direction);

    Iterable<VertexRef> getVertices(Direction direction);

    /** Adds an edge between this vertex and the other, in the given direction seen from this one. */
    Edge addEdge(String label, Direction direction, Vertex other);
}
