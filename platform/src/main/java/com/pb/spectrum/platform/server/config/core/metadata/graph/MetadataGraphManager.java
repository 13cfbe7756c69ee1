package com.pb.spectrum.platform.server.config.core.metadata.graph;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;

/**
 * Lineage (what an entity comes from) and impact analysis (what depends on it) over the
 * metadata graph, as detached graphs of at most maxNodeCount vertices.
 */
public interface MetadataGraphManager {

    LIAResult findLineage(String entityType, String entityId, long maxNodeCount) throws EntityException;

    LIAResult findImpactAnalysis(String entityType, String entityId, long maxNodeCount) throws EntityException;
}
