package com.pb.spectrum.platform.server.runtime.api.processflow;

import java.io.Serializable;

/** What a process flow submission hands back: the run's process id. */
public class ProcessFlowSubmitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String pflowId;

    public ProcessFlowSubmitInfo() {
    }

    public ProcessFlowSubmitInfo(String pflowId) {
        this.pflowId = pflowId;
    }

    public String getPflowId() {
        return pflowId;
    }

    public void setPflowId(String pflowId) {
        this.pflowId = pflowId;
    }
}
