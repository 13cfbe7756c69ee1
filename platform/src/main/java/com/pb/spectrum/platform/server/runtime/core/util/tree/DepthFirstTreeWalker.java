/*
 * Walks a tree depth first: a node is visited before its children, children in list order.
 */
package com.pb.spectrum.platform.server.runtime.core.util.tree;

public class DepthFirstTreeWalker<T> {

    private final TreeNodeVisitor<T> visitor;

    public DepthFirstTreeWalker(TreeNodeVisitor<T> visitor) {
        this.visitor = visitor;
    }

    public void walk(TreeNode<T> node) {
        if (node == null) {
            return;
        }
        visitor.visit(node);
        if (node instanceof BranchNode) {
            for (TreeNode<T> child : ((BranchNode<T>) node).getChildren()) {
                walk(child);
            }
        }
    }
}
