/*
 * Called once for every node a tree walker reaches.
 */
package com.pb.spectrum.platform.server.runtime.core.util.tree;

public interface TreeNodeVisitor<T> {

    void visit(TreeNode<T> node);
}
