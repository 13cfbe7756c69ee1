/*
 * A node of a dataflow's tree: a stage with its runners, or a subflow holding more nodes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

public interface DataflowNode {

    String getId();
}
