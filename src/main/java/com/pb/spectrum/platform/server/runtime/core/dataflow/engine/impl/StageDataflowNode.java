/*
 * Dataflow node for one stage of the definition, holding the runners of all its instances.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.List;

public class StageDataflowNode extends AbstractDataflowNode {

    private final String stageName;
    private final List<StageRunner> stageRunners;

    public StageDataflowNode(String id, String stageName, List<StageRunner> stageRunners) {
        super(id);
        this.stageName = stageName;
        this.stageRunners = stageRunners;
    }

    public String getStageName() {
        return stageName;
    }

    public List<StageRunner> getStageRunners() {
        return stageRunners;
    }
}
