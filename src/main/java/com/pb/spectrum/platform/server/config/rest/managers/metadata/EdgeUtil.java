/*
 * Tells whether an edge links to a child dataflow by testing its label.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata;

import com.pb.spectrum.api.persistence.graph.Edge;

public class EdgeUtil {
    public boolean isEmbeddedFlow(Edge edge) {
        return edge.getLabel().equals("childDataflow");
    }
}
