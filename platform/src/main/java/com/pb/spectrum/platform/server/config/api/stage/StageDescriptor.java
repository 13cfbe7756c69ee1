/*
 * Pairs a stage's metadata with a list of per-server defaults that callers fill one entry at a
 * time. The object is serializable, so it can be sent to clients as a whole.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stage (service) as described to API clients: its metadata and its defaults on each server.
 */
public class StageDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private StageMetadata metadata;
    private List<ServerStageDefaults> serverStageDefaults = new ArrayList<ServerStageDefaults>();

    public StageDescriptor() {
    }

    public StageDescriptor(StageMetadata metadata) {
        this.metadata = metadata;
    }

    public StageMetadata getMetadata() {
        return metadata;
    }

    /**
     * Returns the live list, so changes made through it change this descriptor.
     */
    public List<ServerStageDefaults> getServerStageDefaults() {
        return serverStageDefaults;
    }

    public void addServerStageDefaults(ServerStageDefaults defaults) {
        serverStageDefaults.add(defaults);
    }
}
