/*
 * Takes the batches that came back from microflows, to be read in the order they are added.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

public interface BatchRequestOutput {

    void add(BatchRequest batchRequest);
}
