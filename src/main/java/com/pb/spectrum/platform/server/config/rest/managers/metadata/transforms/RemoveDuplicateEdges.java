/*
 * Visits each vertex and collapses incoming edges that share a start endpoint, keeping the first
 * edge seen per endpoint and removing later ones after handing their properties to the kept edge.
 * Endpoints are matched by reference identity, so a duplicate is found only when the graph returns
 * the same VertexRef object for the same start.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.transforms;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.ElementVisitor;

import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveDuplicateEdges implements ElementVisitor {

    private static final Logger log = LoggerFactory.getLogger(RemoveDuplicateEdges.class);

    @Override
    public boolean accepts(Element element) {
        return (element instanceof Vertex);
    }

    @Override
    public void visit(Element element) throws EntityException {

        Vertex vertex = (Vertex) element;

        // IdentityHashMap compares keys with == rather than equals, and maps each start endpoint
        // to the first incoming edge seen from it.
        Map<VertexRef, Edge> endpoints = new IdentityHashMap<VertexRef, Edge>();

        Iterable<Edge> edges = vertex.getEdges(Direction.INCOMING);

        for (Edge edge : edges) {

            VertexRef endpoint = edge.getStart();

            // Example: edges e1 and e2 both start at S; e1 is stored, then e2's properties are
            // passed to e1 through setProperties and e2 is removed.
            if (endpoints.containsKey(endpoint)) {

                // preserve the properties...

                endpoints.get(endpoint).setProperties(edge.getProperties());
                edge.remove();

                log.debug("removed duplicate edge " + edge.getLabel());

            } else {

                endpoints.put(endpoint, edge);

            }

        }

    }

}
