/*
 * A channel that feeds itself once the dataflow's stages are started.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface Startable {

    void start();
}
