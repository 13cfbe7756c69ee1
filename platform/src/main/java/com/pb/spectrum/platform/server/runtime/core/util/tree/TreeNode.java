/*
 * A named node of a tree that carries one piece of data.
 */
package com.pb.spectrum.platform.server.runtime.core.util.tree;

public interface TreeNode<T> {

    String getName();

    T getData();
}
