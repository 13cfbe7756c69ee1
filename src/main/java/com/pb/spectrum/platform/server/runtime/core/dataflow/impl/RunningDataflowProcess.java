/*
 * A top-level dataflow process that is running, with the time it was first seen running.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

public class RunningDataflowProcess {

    private final DataflowProcess process;
    private final long startTime = System.currentTimeMillis();

    public RunningDataflowProcess(DataflowProcess process) {
        this.process = process;
    }

    public DataflowProcess getProcess() {
        return process;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getStartTime() {
        return startTime;
    }
}
