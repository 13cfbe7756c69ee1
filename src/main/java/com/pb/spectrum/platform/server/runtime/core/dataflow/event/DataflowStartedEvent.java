/*
 * Lifecycle event marking a process entering RUNNING, carrying the run mode read from the dataflow
 * when the event was built, alongside the process itself.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

public class DataflowStartedEvent extends DataflowLifecycleEvent {

    private RunMode runMode ;

    public DataflowStartedEvent(RunMode runMode, DataflowProcess dataflowProcess) {
        super(dataflowProcess);
        this.runMode = runMode;
    }

    public RunMode getRunMode() {
        return runMode;
    }
}
