/*
 * Records on each dataflow or process flow version vertex which kind of link points at it.
 * Incoming edges are scanned in the order the vertex returns them. The first one labelled exposed
 * or currentSaved, or recognised by EdgeUtil as an embedded flow, decides the value written to the
 * property named by the vertex's entity type. Both setters must be called before visit.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.transforms;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.EdgeUtil;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.ElementVisitor;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.VertexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFlowVersionLabel implements ElementVisitor {

    private static final Logger log = LoggerFactory.getLogger(UpdateFlowVersionLabel.class);

    private EdgeUtil edgeUtil;
    private VertexUtil vertexUtil;

    public void setEdgeUtil(EdgeUtil edgeUtil) {
        this.edgeUtil = edgeUtil;
    }

    public void setVertexUtil(VertexUtil vertexUtil) {
        this.vertexUtil = vertexUtil;
    }

    @Override
    public boolean accepts(Element element) {
        // Only vertices carrying one of the two flow version labels checked by isFlow are visited.
        return (element instanceof Vertex && isFlow((Vertex) element));
    }

    @Override
    public void visit(Element element) throws EntityException {

        Vertex vertex = (Vertex) element;

        for (Edge edge : vertex.getEdges(Direction.INCOMING)) {

            // The edge label itself becomes the value, so incoming edges [other, currentSaved] set
            // the property to currentSaved.
            if (edge.getLabel().equals("exposed") || edge.getLabel().equals("currentSaved")) {

                EntityType entityType = vertexUtil.getType(vertex);

                String key = entityType.getFieldLabelName();
                String value = edge.getLabel();

                vertex.setProperty(key, value);

                log.debug("set " + key + "=" + value + " on vertex " + vertex.getLabels());

                // Stops at the first match, so any later exposed, currentSaved or embedded edge is
                // ignored.
                break;

            } else if (edgeUtil.isEmbeddedFlow(edge)) {

                EntityType entityType = vertexUtil.getType(vertex);

                String key = entityType.getFieldLabelName();
                // For an embedded flow the value is the name of the edge's start vertex, which
                // must be a Vertex instance for this cast to succeed.
                String value = vertexUtil.getName((Vertex) edge.getStart());

                vertex.setProperty(key, value);

                log.debug("set " + key + "=" + value + " on vertex " + vertex.getLabels());

                break;

            }

        }

    }

    private boolean isFlow(Vertex vertex) {
        return (vertex.getLabels().contains("platform_DataflowVersion") || vertex.getLabels().contains("platform_ProcessFlowVersion"));
    }

}
