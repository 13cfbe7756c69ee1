/*
 * Builds a client-side graph by being visited with persisted elements: each edge or vertex goes
 * through EdgeBuilder or VertexBuilder, and the results gather in two sets that getGraph wraps in
 * a GoGraph. The builders and both flags must be set before visiting, since the transform flag is
 * read for each element. getGraph hands over the live sets, so visiting after getGraph still
 * changes that graph.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.builders;

import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.ElementVisitor;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.GoEdge;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.GoGraph;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.GoVertex;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphBuilder implements ElementVisitor {
    private static final Logger log = LoggerFactory.getLogger(GraphBuilder.class);

    private boolean isTransformEnabled;

    private EdgeBuilder edgeBuilder;

    private VertexBuilder vertexBuilder;

    private Set<GoEdge> edges = new HashSet<GoEdge>();
    private Set<GoVertex> vertices = new HashSet<GoVertex>();

    /**
     * Passed unchanged into the GoGraph; nothing here computes it.
     */
    private boolean isMaxReached;

    /**
     * Creates a new GraphBuilder
     */
    public GraphBuilder() {
    }

    public void setTransformEnabled(boolean isTransformEnabled) {
        this.isTransformEnabled = isTransformEnabled;
    }

    public void setMaxReached(boolean maxReached) {
        isMaxReached = maxReached;
    }

    public void setEdgeBuilder(EdgeBuilder edgeBuilder) {
        this.edgeBuilder = edgeBuilder;
    }

    public void setVertexBuilder(VertexBuilder vertexBuilder) {
        this.vertexBuilder = vertexBuilder;
    }

    /**
     * Reconstruct the diagram for client
     *
     * @return GoGraph
     */
    public GoGraph getGraph() {
        GoGraph graph = new GoGraph(isMaxReached);
        graph.setEdges(edges);
        graph.setVertices(vertices);

        log.debug("created graph with " + vertices.size() + " vertices and " + edges.size() + " edges");
        return graph;
    }

    @Override
    public boolean accepts(Element element) {
        // visit relies on this check, since anything that is not an Edge is cast to Vertex.
        return element instanceof Vertex || element instanceof Edge;
    }

    @Override
    public void visit(Element element) throws EntityException {
        if (element instanceof Edge) {
            visit((Edge)element);
        } else {
            visit((Vertex)element);
        }
    }

    private void visit(Edge edge) throws EntityException {
        GoEdge goEdge = edgeBuilder.create(edge, isTransformEnabled);
        // A null means either an end was not loaded or a parent-child edge was hidden in transform
        // mode; such edges are left out.
        if (goEdge != null) {
            edges.add(goEdge);
        }
    }

    private void visit(Vertex vertex) throws EntityException {
        GoVertex goVertex = vertexBuilder.create(vertex, isTransformEnabled);
        // Each vertex is expected once; the check runs only with assertions enabled, and otherwise
        // the HashSet keeps or drops a repeat according to GoVertex equality.
        assert !vertices.contains(goVertex) : "vertex " + vertex.getLabels() + " already visited";
        vertices.add(goVertex);
    }
}
