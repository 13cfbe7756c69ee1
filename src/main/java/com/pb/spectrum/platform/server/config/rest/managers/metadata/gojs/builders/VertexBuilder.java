/*
 * Turns a persisted vertex into a GoVertex, taking id, name and entity type from the vertex
 * utility and copying its properties. In transform mode it also marks types with child types as
 * groups and attaches the id of a neighbouring parent vertex, resolving each candidate parent type
 * through the entity browser provider. Both collaborators come through setters and must be set
 * before create runs.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.builders;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityBrowserProvider;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.VertexUtil;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.GoVertex;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates GoVertex from Vertex
 */
public class VertexBuilder {
	private static final Logger log = LoggerFactory
			.getLogger(VertexBuilder.class);
	private VertexUtil vertexUtil;
	private EntityBrowserProvider entityBrowserProvider;


	public VertexBuilder() {
	}

	public void setEntityBrowserProvider(EntityBrowserProvider entityBrowserProvider) {
		this.entityBrowserProvider = entityBrowserProvider;
	}

	public void setVertexUtil(VertexUtil vertexUtil) {
		this.vertexUtil = vertexUtil;
	}


	/**
	 * Create a GoVertex from a Vertex
     *
	 * @param vertex
	 * @param isTransformEnabled
     */
	public GoVertex create(Vertex vertex, boolean isTransformEnabled) throws EntityException {
		EntityType entityType = vertexUtil.getType(vertex);
		String name = vertexUtil.getName(vertex, entityType);

		GoVertex goVertex = new GoVertex();
		goVertex.setId(vertexUtil.getId(vertex, entityType));
		// Outside transform mode the name is the entity name, or an empty string when it is null,
		// followed by the string form of the vertex labels.
		goVertex.setName((name == null ? "" : name) + vertex.getLabels());
		goVertex.setType(entityType.getName());
		goVertex.setProperties(vertex.getProperties());

		if (isTransformEnabled) {
			// Transform mode replaces that with the bare name, which may be null.
			goVertex.setName(name);

			// A type with at least one child type becomes a group container, set through the
			// boolean overload.
			if (entityType.getChildren() != null && entityType.getChildren().size() > 0) {
				goVertex.setGroup(true);
			}

			List<String> parents = entityType.getAllParents();
			if (parents != null && parents.size() > 0) {
				String parentId = getParentId(vertex, parents);
				// May be null when no neighbour of any parent type exists; the null is passed on
				// as is.
				goVertex.setGroup(parentId);
			}

		}

		return goVertex;
	}

	/**
	 * Get the parent id for a vertex based on a list of possible parent types.
	 * @param vertex
	 * @param parents
	 * @throws EntityException
     */
	private String getParentId(Vertex vertex, List<String> parents) throws EntityException {
		// Tries parent types in list order and returns the first hit, so if a vertex neighbours
		// vertices of two parent types, the type listed earlier wins.
		for (String parent : parents) {
			EntityType parentEntityType = entityBrowserProvider.getEntityType(parent);
			String parentId = getParentId(vertex, parentEntityType);
			if (parentId != null) {
				return parentId;
			}
		}

		log.debug("parent not found for vertex " + vertex.getLabels());
		return null;
	}

	/**
	 * Get the parent ID for a parent type of a vertex.
	 * @param vertex
	 * @param parentType
	 * @throws EntityException
     */
	private String getParentId(Vertex vertex, EntityType parentType) throws EntityException {
		assert vertex != null;
		assert parentType != null;
		// Checks neighbours in both directions, skips references that are not loaded vertices, and
		// takes the first neighbour whose type equals parentType.
		for (VertexRef vertexRef : vertex.getVertices(Direction.BOTH)) {
			if (vertexRef instanceof Vertex) {
				EntityType candidateType = vertexUtil.getType((Vertex) vertexRef);
				if (candidateType.equals(parentType)) {
					return vertexUtil.getId((Vertex) vertexRef, parentType);
				}
			}
		}
		return null;
	}

}
