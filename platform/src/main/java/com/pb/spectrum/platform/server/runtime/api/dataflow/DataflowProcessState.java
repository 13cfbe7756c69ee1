package com.pb.spectrum.platform.server.runtime.api.dataflow;

/**
 * The states of a dataflow process. A dead state is final: the process has ended.
 */
public enum DataflowProcessState {
    READY(false),
    RUNNING(false),
    PAUSED(false),
    REPORTING(false),
    SUCCEEDED(true),
    FAILED(true),
    CANCELLED(true);

    private final boolean dead;

    DataflowProcessState(boolean dead) {
        this.dead = dead;
    }

    public boolean isDead() {
        return dead;
    }
}
