/*
 * Collects the stage runners of every stage node of a dataflow tree, in walking order.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNodeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runners accumulate across every visit made on one instance and are never cleared, so a second
 * walk with the same visitor appends to the first.
 */
public class StageRunnerTreeNodeVisitor implements TreeNodeVisitor<DataflowNode> {

    private final List<StageRunner> runners = new ArrayList<StageRunner>();

    @Override
    public void visit(TreeNode<DataflowNode> node) {
        // Nodes whose data is not a StageDataflowNode add nothing; a stage node adds all its
        // runners in the order of its own list.
        if (node.getData() instanceof StageDataflowNode) {
            runners.addAll(((StageDataflowNode) node.getData()).getStageRunners());
        }
    }

    /**
     * Returns the live list rather than a copy, so runners added by later visits show through it.
     */
    public Collection<StageRunner> getData() {
        return runners;
    }
}
