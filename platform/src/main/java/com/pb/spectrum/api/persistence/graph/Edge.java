package com.pb.spectrum.api.persistence.graph;

/**
 * A labelled edge of the metadata graph from its start to its end vertex.
 */
public interface Edge extends Element {

    String getLabel();

    VertexRef getStart();

    VertexRef getEnd();

    /** Takes the edge out of the graph. */
    void remove();
}
