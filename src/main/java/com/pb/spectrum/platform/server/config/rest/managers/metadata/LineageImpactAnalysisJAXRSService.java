/*
 * Serves the lineage and impact-analysis REST endpoints: it lists the configured entity types, and
 * for one entity it asks the metadata graph manager for a lineage graph and an impact-analysis
 * graph, each capped by a node count. The root vertex of each graph is optionally walked by the
 * injected transform traverser. It is then walked again by a fresh traverser whose only visitor is
 * a GraphBuilder that turns it into a GoGraph. Both GoGraphs return together in a
 * LineageImpactAnalysisResult, and failures are mapped to plain-text HTTP errors.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.persistence.graph.GraphPersistenceException;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityTypeConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.metadata.graph.LIAResult;
import com.pb.spectrum.platform.server.config.core.metadata.graph.MetadataGraphManager;
import com.pb.spectrum.platform.server.config.core.metadata.graph.UnknownEntityTypeException;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.GoGraph;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.builders.EdgeBuilder;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.builders.GraphBuilder;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.builders.VertexBuilder;

import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LineageImpactAnalysisJAXRSService - REST entry point for Lineage and
 * Change/Impact Analysis.
 *
 */

@Path("/lia")
@Manager
public class LineageImpactAnalysisJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(LineageImpactAnalysisJAXRSService.class);
    private EntityTypeConfigurationProvider entityTypeConfigurationProvider;

    private MetadataGraphManager metadataGraphManager;
    /**
     * Traverser whose visitors run over each fetched graph only when the transform query flag is
     * true; the one instance is shared by every request.
     */
    private VertexTraverser transformTraverser;
    private EdgeBuilder edgeBuilder;
    private VertexBuilder vertexBuilder;

    public void setEntityTypeConfigurationProvider(EntityTypeConfigurationProvider entityTypeConfigurationProvider) {
        this.entityTypeConfigurationProvider = entityTypeConfigurationProvider;
    }

    public void setMetadataGraphManager(MetadataGraphManager metadataGraphManager) {
        this.metadataGraphManager = metadataGraphManager;
    }

    public void setTransformTraverser(VertexTraverser transformTraverser) {
        this.transformTraverser = transformTraverser;
    }

    public void setEdgeBuilder(EdgeBuilder edgeBuilder) {
        this.edgeBuilder = edgeBuilder;
    }

    public void setVertexBuilder(VertexBuilder vertexBuilder) {
        this.vertexBuilder = vertexBuilder;
    }

    @Path("/entitytypes")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<EntityType> getEntityTypes() {
        try {
            return entityTypeConfigurationProvider.listEntityTypes();
        } catch (Exception e) {
            // Any failure, checked or not, becomes a 500 response whose plain-text body is the
            // exception's localized message.
            log.error("Error entitytypes", e);
            throw new WebApplicationException(e.getLocalizedMessage(), Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * When the query parameters are absent, transform is on and each graph is capped at 10000
     * nodes. Lineage and impact analysis are fetched one after the other, each with the full
     * maxNodeCount, and each is timed separately for debug logging.
     */
    @Path("/{entityType}/{entityId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("checkstyle:designforextension")
    public LineageImpactAnalysisResult getLia(@PathParam("entityType") String entityType, @PathParam("entityId") String entityId,
            @DefaultValue("true") @QueryParam("transform") boolean isTransformEnabled, @DefaultValue("10000") @QueryParam("maxNodeCount") long maxNodeCount) {
        try {
            LineageImpactAnalysisResult result = new LineageImpactAnalysisResult();
            long start = System.currentTimeMillis();
            result.setLineage(getLineage(entityType, entityId, isTransformEnabled, maxNodeCount));
            long total = System.currentTimeMillis() - start;
            log.debug("Lineage call took: {}ms", total);
            start = System.currentTimeMillis();
            result.setImpactAnalysis(getImpactAnalysis(entityType, entityId, isTransformEnabled, maxNodeCount));
            total = System.currentTimeMillis() - start;
            log.debug("Impact Analysis call took: {}", total);
            return result;
        } catch (UnknownEntityTypeException | GraphPersistenceException g) {
            // An unknown entity type or a graph lookup failure means the entity can't be resolved,
            // so it maps to 404. This catch sits before the catch-all below, which turns anything
            // else into 500.
            log.debug("getGraph 404", g);
            throw new WebApplicationException(g.getLocalizedMessage(), Response.status(Response.Status.NOT_FOUND).entity(g.getLocalizedMessage()).type(MediaType.TEXT_PLAIN).build());
        } catch (Exception e) {
            log.error("Error getGraph", e);
            throw new WebApplicationException(e.getLocalizedMessage(), Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Same steps as getLineage, but it uses the manager's impact-analysis query; the built graph
     * records whether maxNodeCount was reached.
     */
    private GoGraph getImpactAnalysis(String entityType, String entityId, boolean isTransformEnabled, long maxNodeCount) throws EntityException {
        LIAResult liaResult = metadataGraphManager.findImpactAnalysis(entityType, entityId, maxNodeCount);
        Vertex iaVertex = liaResult.getVertex();
        applyTransforms(iaVertex, isTransformEnabled);
        return createGraph(iaVertex, liaResult.isMaxReached(), isTransformEnabled);
    }

    private GoGraph getLineage(String entityType, String entityId, boolean isTransformEnabled, long maxNodeCount) throws EntityException {
        LIAResult liaResult = metadataGraphManager.findLineage(entityType, entityId, maxNodeCount);
        Vertex lineageVertex = liaResult.getVertex();
        applyTransforms(lineageVertex, isTransformEnabled);
        return createGraph(lineageVertex, liaResult.isMaxReached(), isTransformEnabled);
    }

    /**
     * Transforms must run before createGraph so the GraphBuilder sees the graph as the transform
     * visitors leave it; with the flag off the vertex is passed on untouched.
     */
    private void applyTransforms(Vertex vertex, boolean isTransformEnabled) throws EntityException {
        if (isTransformEnabled) {
            transformTraverser.visit(vertex);
            log.debug("transforms complete on vertex " + vertex.getLabels());
        }
    }

    private GoGraph createGraph(Vertex vertex, boolean isMaxReached, boolean isTransformEnabled) throws EntityException {
        // A new GraphBuilder per call, since it gathers the result that getGraph returns. It is
        // wrapped as the sole visitor of a new VertexTraverser, which walks every reachable vertex
        // and edge once before the graph is read.
        GraphBuilder graphBuilder = new GraphBuilder();
        graphBuilder.setEdgeBuilder(edgeBuilder);
        graphBuilder.setVertexBuilder(vertexBuilder);
        graphBuilder.setTransformEnabled(isTransformEnabled);
        graphBuilder.setMaxReached(isMaxReached);
        VertexTraverser graphCreator = new VertexTraverser();
        graphCreator.setVisitors(Collections.singletonList(graphBuilder));
        graphCreator.visit(vertex);
        return graphBuilder.getGraph();
    }
}
