package com.pb.spectrum.api.persistence.graph;

/**
 * A vertex as an edge or neighbour refers to it; a loaded vertex is a Vertex.
 */
public interface VertexRef extends Element {
}
