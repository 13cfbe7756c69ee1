package com.pb.spectrum.api.persistence.graph;

import java.util.Map;

/**
 * The metadata graph store, as deployed archives are given it (bean "Platform.GraphProvider").
 */
public interface GraphProvider {

    /** Adds a vertex of the label with the properties; edges are added through the vertex. */
    Vertex addVertex(String label, Map<String, Object> properties);

    /** The vertex of the label whose property has the value, or null. */
    Vertex findVertex(String label, String property, Object value);

    /** Takes the vertex and its edges out of the graph. */
    void removeVertex(Vertex vertex);
}
