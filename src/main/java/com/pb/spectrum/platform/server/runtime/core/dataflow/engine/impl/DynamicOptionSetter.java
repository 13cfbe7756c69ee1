/*
 * Hands option values given at run time down a dataflow tree, renamed by each branch's option
 * converters, to every runner of each stage as runtime options.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pushes run-time option values down a tree of DataflowNode: a subflow branch may rename the
 * values for each of its children, and a stage leaf hands the values it receives to the context of
 * every one of its runners.
 */
public class DynamicOptionSetter {

    /**
     * These are the top-level values. They reach the root's children unchanged unless the root
     * itself is a subflow with converters.
     */
    private final Map<String, String> options;

    public DynamicOptionSetter(Map<String, String> options) {
        this.options = options;
    }

    public void walk(BranchNode<DataflowNode> root) {
        walk(root, options);
    }

    /**
     * Converters come only from this branch's own data. A branch that is not a SubflowDataflowNode
     * passes its values on unchanged to every child.
     */
    private void walk(BranchNode<DataflowNode> branch, Map<String, String> values) {
        List<OptionConverter> converters = null;
        if (branch.getData() instanceof SubflowDataflowNode) {
            converters = ((SubflowDataflowNode) branch.getData()).getOptionConverters();
        }
        for (TreeNode<DataflowNode> child : branch.getChildren()) {
            // Example: with one converter from "A" to "B" added for child id "s1" and values
            // {A=1}, child s1 gets {B=1}, and a child with no matching converter gets {}.
            Map<String, String> childValues = convert(converters, child.getData().getId(), values);
            // An empty map means no option reaches this child, so its whole subtree is skipped.
            if (childValues.isEmpty()) {
                continue;
            }
            if (child instanceof BranchNode) {
                walk((BranchNode<DataflowNode>) child, childValues);
            } else if (child.getData() instanceof StageDataflowNode) {
                // Every runner of the stage gets the same keys, and each key overwrites any
                // runtime option of that name set before.
                for (StageRunner runner : ((StageDataflowNode) child.getData()).getStageRunners()) {
                    for (Map.Entry<String, String> entry : childValues.entrySet()) {
                        runner.getContext().setRuntimeOption(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    private Map<String, String> convert(List<OptionConverter> converters, String childId, Map<String, String> values) {
        // Without converters the caller's map object itself is handed down, not a copy.
        if (converters == null || converters.isEmpty()) {
            return values;
        }
        Map<String, String> result = new HashMap<String, String>();
        for (OptionConverter converter : converters) {
            // A converter whose source name is missing from the values adds nothing. If two
            // converters give the same destination name, the later one in the list wins.
            if (converter.appliesTo(childId) && values.containsKey(converter.getSourceName())) {
                result.put(converter.getDestName(), values.get(converter.getSourceName()));
            }
        }
        return result;
    }
}
