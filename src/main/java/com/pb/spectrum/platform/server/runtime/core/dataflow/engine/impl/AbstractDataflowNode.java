/*
 * Holds a dataflow node's string id, fixed at construction and exposed only through getId.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

public class AbstractDataflowNode implements DataflowNode {
	private String id;

    AbstractDataflowNode(String id) {
        this.id = id;
    }
    
    public String getId() {
        return id;
    }
}
