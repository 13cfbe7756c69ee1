/*
 * For a vertex whose type VertexUtil rejects, splices the vertex out of the graph's edges. Each
 * incoming edge is paired with each outgoing edge to form a direct edge between their outer
 * vertices, and then the incoming and outgoing edges of the vertex are removed. The vertexUtil
 * setter must be called before visit.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.transforms;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.ElementVisitor;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.VertexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveUnknownVertex implements ElementVisitor {

    private static final Logger log = LoggerFactory.getLogger(RemoveUnknownVertex.class);

    private VertexUtil vertexUtil;

    public void setVertexUtil(VertexUtil vertexUtil) {
        this.vertexUtil = vertexUtil;
    }

    @Override
    public boolean accepts(Element element) {
        return (element instanceof Vertex);
    }

    @Override
    public void visit(Element element) throws EntityException {

        Vertex vertex = (Vertex) element;

        // Vertices of a recognised type are left untouched.
        if (vertexUtil.isValidType(vertex)) {
            return;
        }

        // create new edges...

        for (Edge inEdge : vertex.getEdges(Direction.INCOMING)) {

            inEdge.remove();

            // Example: A -x-> U, U -y-> B and U -z-> C give the new edges A -x|y-> B and A -x|z->
            // C; a pair is skipped when either outer end is not a Vertex instance.
            for (Edge outEdge : vertex.getEdges(Direction.OUTGOING)) {

                if (inEdge.getStart() instanceof Vertex && outEdge.getEnd() instanceof Vertex) {

                    Vertex inVertex = (Vertex) inEdge.getStart();
                    Vertex outVertex = (Vertex) outEdge.getEnd();

                    Edge newEdge = inVertex.addEdge(inEdge.getLabel() + "|" + outEdge.getLabel(), Direction.OUTGOING, outVertex);

                    // The incoming edge's properties are applied first, then the outgoing edge's.
                    newEdge.setProperties(inEdge.getProperties());
                    newEdge.setProperties(outEdge.getProperties());

                    log.debug("created new edge " + newEdge.getLabel());

                }

            }

        }

        // remove all bad edges...

        for (Edge outEdge : vertex.getEdges(Direction.OUTGOING)) {

            outEdge.remove();

        }

        log.debug("removed vertex " + vertex.getLabels());

    }

}
