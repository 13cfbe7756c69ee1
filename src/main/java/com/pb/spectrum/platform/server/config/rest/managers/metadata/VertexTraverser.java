/*
 * Walks every vertex reachable from a start vertex through incoming and outgoing neighbours, and
 * hands each vertex and edge once to every visitor that accepts it. The walk is depth-first and
 * post-order: a vertex's unvisited neighbours, then its edges, are handled before the vertex
 * itself reaches the visitors. Visited elements are tracked in lists local to each visit call, so
 * only the visitor list persists between calls. Because it accepts vertices, it can itself serve
 * as a visitor.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Element;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VertexTraverser - traverses a connected graph using vertexes and edges and
 * visits each of them using the provided visitor list.
 *
 */
public class VertexTraverser implements ElementVisitor {
    private static final Logger log = LoggerFactory.getLogger(VertexTraverser.class);

    private List<ElementVisitor> visitors;

    public void setVisitors(List<ElementVisitor> visitors) {
        this.visitors = visitors;
    }

    public boolean accepts(Element element) {
        return element instanceof Vertex;
    }

    public void visit(Element element) throws EntityException {
        List<Vertex> visitedVertices = new ArrayList<Vertex>();
        List<Edge> visitedEdges = new ArrayList<Edge>();
        Vertex vertex = (Vertex) element;
        // Counting walks the whole edge iterable, so it runs only when debug logging is on.
        if (log.isDebugEnabled()) {
            int numEdges = 0;
            for (Edge ignored : vertex.getEdges(Direction.BOTH)) {
                numEdges++;
            }
            log.debug("traversing vertex " + vertex.getLabels() + " with " + numEdges + " edges");
        }
        visitVertex(vertex, visitedVertices, visitedEdges);
        log.debug("visited " + visitedVertices.size() + " vertices and " + visitedEdges.size() + " edges");
    }

    private void visitVertex(Vertex vertex, List<Vertex> visitedVertices, List<Edge> visitedEdges) throws EntityException {
        // Marking the vertex before recursing keeps cycles from looping back into it.
        visitedVertices.add(vertex);
        visitVertices(vertex, Direction.INCOMING, visitedVertices, visitedEdges);
        visitVertices(vertex, Direction.OUTGOING, visitedVertices, visitedEdges);
        visitEdges(vertex, Direction.INCOMING, visitedEdges);
        visitEdges(vertex, Direction.OUTGOING, visitedEdges);
        log.debug("visiting vertex " + vertex.getLabels());
        // Visitors run last, so a vertex is seen only after every vertex first reached through it.
        for (ElementVisitor visitor : visitors) {
            if (visitor.accepts(vertex)) {
                visitor.visit(vertex);
            }
        }
    }

    private void visitVertices(Vertex vertex, Direction direction, List<Vertex> visitedVertices, List<Edge> visitedEdges) throws EntityException {
        for (VertexRef vertexRef : vertex.getVertices(direction)) {
            // Only references that are loaded Vertex objects are followed; list contains uses
            // equality to decide whether a vertex was seen.
            if (vertexRef instanceof Vertex && !visitedVertices.contains(vertexRef)) {
                visitVertex((Vertex) vertexRef, visitedVertices, visitedEdges);
            }
        }
    }

    private void visitEdge(Edge edge, List<Edge> visitedEdges) throws EntityException {
        visitedEdges.add(edge);
        log.debug("visiting edge " + edge.getLabel());
        for (ElementVisitor visitor : visitors) {
            if (visitor.accepts(edge)) {
                visitor.visit(edge);
            }
        }
    }

    private void visitEdges(Vertex vertex, Direction direction, List<Edge> visitedEdges) throws EntityException {
        for (Edge edge : vertex.getEdges(direction)) {
            // Edges are deduplicated on their own, so an edge met from both ends is visited once.
            // Edges to unfollowed references are still visited.
            if (!visitedEdges.contains(edge)) {
                visitEdge(edge, visitedEdges);
            }
        }
    }

}
