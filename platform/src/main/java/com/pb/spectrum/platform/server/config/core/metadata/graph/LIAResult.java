package com.pb.spectrum.platform.server.config.core.metadata.graph;

import com.pb.spectrum.api.persistence.graph.Vertex;

/**
 * The start vertex of a lineage or impact analysis graph, and whether the node limit cut it.
 */
public class LIAResult {

    private final Vertex vertex;
    private final boolean maxReached;

    public LIAResult(Vertex vertex, boolean maxReached) {
        this.vertex = vertex;
        this.maxReached = maxReached;
    }

    public Vertex getVertex() {
        return vertex;
    }

    public boolean isMaxReached() {
        return maxReached;
    }
}
