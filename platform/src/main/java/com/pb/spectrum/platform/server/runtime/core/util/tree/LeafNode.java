/*
 * A tree node without children.
 */
package com.pb.spectrum.platform.server.runtime.core.util.tree;

public class LeafNode<T> implements TreeNode<T> {

    private final String name;
    private final T data;

    /**
     * Name and data are fixed here; unlike BranchNode there is no constructor without data, though
     * data may be null.
     */
    public LeafNode(String name, T data) {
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
}
