package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

/**
 * A stage of a saved dataflow that runs on a remote server: its id and stage name.
 */
public class RemoteServerStage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String stageId;
    private final String stageName;

    public RemoteServerStage(String stageId, String stageName) {
        this.stageId = stageId;
        this.stageName = stageName;
    }

    public String getStageId() {
        return stageId;
    }

    public String getStageName() {
        return stageName;
    }
}
