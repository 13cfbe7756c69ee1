/*
 * Holds the lineage and impact-analysis graphs of one entity and serializes a merged graph besides
 * each graph.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs.GoGraph;

public class LineageImpactAnalysisResult {
    private GoGraph lineage;
    private GoGraph impactAnalysis;

    /**
     * Both graphs must be set first. The merge starts from the lineage graph, adds the
     * impact-analysis graph, and flags the node cap as reached if either side reached it.
     */
    @JsonGetter
    public GoGraph getLineageAndImpactAnalysis() {
        boolean isMaxReached = lineage.isMaxReached() || impactAnalysis.isMaxReached();
        return new GoGraph(lineage, isMaxReached).add(impactAnalysis);
    }

    public GoGraph getLineage() {
        return lineage;
    }

    public void setLineage(GoGraph lineage) {
        this.lineage = lineage;
    }

    public GoGraph getImpactAnalysis() {
        return impactAnalysis;
    }

    public void setImpactAnalysis(GoGraph impactAnalysis) {
        this.impactAnalysis = impactAnalysis;
    }

}
