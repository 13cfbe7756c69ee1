/*
 * Turns a persisted edge into a GoEdge for the client, using the vertex utility for endpoint ids
 * and types and the edge utility to spot embedded flows. An edge is converted only when both ends
 * are loaded Vertex objects; otherwise null comes back. In transform mode labels are dropped, and
 * edges between a parent type and its child type are skipped unless they are embedded flows,
 * because VertexBuilder expresses that relation through the group id.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.builders;

import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.EdgeUtil;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.VertexUtil;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.GoEdge;

/**
 * Creates GoEdge from Edge
 */
public class EdgeBuilder {

	private EdgeUtil edgeUtil;

	private VertexUtil vertexUtil;

	public EdgeBuilder() {
	}

	public void setEdgeUtil(EdgeUtil edgeUtil) {
		this.edgeUtil = edgeUtil;
	}

	public void setVertexUtil(VertexUtil vertexUtil) {
		this.vertexUtil = vertexUtil;
	}

	/**
	 * Convert a edge to a GoEdge
	 * @param edge
     * @param isTransformEnabled
	 * @return GoEdge transformed
	 * @throws EntityException
     */
	public GoEdge create(Edge edge, boolean isTransformEnabled) throws EntityException {
		GoEdge goEdge = null;
		VertexRef startVertexRef = edge.getStart();
		VertexRef endVertexRef = edge.getEnd();
		// Either end may be a bare VertexRef rather than a loaded Vertex; then no GoEdge is made
		// and the caller receives null.
		if (startVertexRef instanceof Vertex && endVertexRef instanceof Vertex) {
			Vertex startVertex = (Vertex) startVertexRef;
			Vertex endVertex = (Vertex) endVertexRef;

			if (isTransformEnabled && isParentChildEdge(startVertex,endVertex) && !edgeUtil.isEmbeddedFlow(edge)) {
				return goEdge;
			}
			goEdge = new GoEdge();
			goEdge.setName(isTransformEnabled ? null : edge.getLabel());
			goEdge.setFromId(vertexUtil.getId(startVertex));
			goEdge.setToId(vertexUtil.getId(endVertex));
			goEdge.setProperties(edge.getProperties());
		}
		return goEdge;
	}

	/**
	 * Check if the edge connects two vertices of related types.
	 * @param v1
	 * @param v2
     */
	private boolean isParentChildEdge(Vertex v1, Vertex v2) throws EntityException {
		EntityType type1 = vertexUtil.getType(v1);
		EntityType type2 = vertexUtil.getType(v2);

		// True if either type lists the other as a child, provided the would-be child has a
		// non-null parents list, so the check holds whichever way the edge points.
		return (type1.getAllParents() != null && type2.hasChild(type1.getName())) ||
				(type2.getAllParents() != null && type1.hasChild(type2.getName()));
	}
}
