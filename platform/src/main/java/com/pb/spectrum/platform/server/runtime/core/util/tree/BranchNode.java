/*
 * A tree node with an ordered list of children; its data may be null.
 */
package com.pb.spectrum.platform.server.runtime.core.util.tree;

import java.util.ArrayList;
import java.util.List;

public class BranchNode<T> implements TreeNode<T> {

    private final String name;
    private final T data;
    /**
     * Not final: setChildren may swap the list. getChildren hands out this list itself, so callers
     * can add children in place.
     */
    private List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();

    public BranchNode(String name) {
        this(name, null);
    }

    public BranchNode(String name, T data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public T getData() {
        return data;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode<T>> children) {
        // A null argument becomes a new empty list, so getChildren never returns null and a tree
        // walker can iterate it directly.
        this.children = children != null ? children : new ArrayList<TreeNode<T>>();
    }
}
