package com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Graph that contains the GoJS (client-side) representations of vertices and edges.
 */
public class GoGraph {
	/** set of vertices */
	private Set<GoVertex> vertices = new HashSet<>();
	/** set of edges */
	private Set<GoEdge> edges = new HashSet<>();

	private boolean isMaxReached;

	public GoGraph(boolean isMaxReached) {
		this.isMaxReached = isMaxReached;
	}

	public GoGraph(GoGraph graph, boolean isMaxReached) {
		vertices.addAll(graph.getVertices());
		edges.addAll(graph.getEdges());
		this.isMaxReached = isMaxReached;
	}

	public boolean isMaxReached() {
		return isMaxReached;
	}

	public Collection<GoVertex> getVertices() {
		return vertices;
	}

	public void setVertices(Set<GoVertex> vertices) {
		this.vertices = vertices;
	}

	public Collection<GoEdge> getEdges() {
		return edges;
	}

	public void setEdges(Set<GoEdge> edges) {
		this.edges = edges;
	}

	/**
	 * Add another graph to this graph and return the result.
	 */
	public GoGraph add(GoGraph graph) {
		vertices.addAll(graph.getVertices());
		edges.addAll(graph.getEdges());
		
		return this;
	}

	@Override
	public String toString() {
		return "GoGraph{" +
				"vertices=" + vertices +
				", edges=" + edges +
				'}';
	}
}
