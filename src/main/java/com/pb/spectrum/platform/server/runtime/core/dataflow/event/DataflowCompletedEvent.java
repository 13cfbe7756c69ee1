/*
 * Lifecycle event fired by DataflowProcessImpl once a process reaches a dead state; it carries
 * only the process.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

public class DataflowCompletedEvent extends DataflowLifecycleEvent {
    public DataflowCompletedEvent(DataflowProcess dataflowProcess) {
        super(dataflowProcess);
    }
}
