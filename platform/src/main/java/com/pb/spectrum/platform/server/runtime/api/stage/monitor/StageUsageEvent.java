/*
 * Immutable record of one dataflow run's stage usage: who ran it, which dataflow, the run mode,
 * whether it ran remotely, its elapsed time and a StageUsageInfo per stage.
 */
package com.pb.spectrum.platform.server.runtime.api.stage.monitor;

import java.io.Serializable;
import java.util.List;

/** How the stages of one dataflow run were used. */
public class StageUsageEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String user;
    private final String dataflowId;
    private final String runMode;
    private final boolean remote;
    private final long elapsed;
    private final List<StageUsageInfo> stageUsage;

    public StageUsageEvent(String user, String dataflowId, String runMode, boolean remote, long elapsed,
            List<StageUsageInfo> stageUsage) {
        this.user = user;
        this.dataflowId = dataflowId;
        this.runMode = runMode;
        this.remote = remote;
        this.elapsed = elapsed;
        // Stored as passed in, not copied, so the caller's list and getStageUsage share one list
        // object.
        this.stageUsage = stageUsage;
    }

    public String getUser() {
        return user;
    }

    public String getDataflowId() {
        return dataflowId;
    }

    public String getRunMode() {
        return runMode;
    }

    public boolean isRemote() {
        return remote;
    }

    public long getElapsed() {
        return elapsed;
    }

    public List<StageUsageInfo> getStageUsage() {
        return stageUsage;
    }
}
