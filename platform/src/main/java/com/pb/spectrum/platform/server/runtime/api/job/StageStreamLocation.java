/*
 * Serializable pair of stage name and stream location string, returned in lists by getJobStreams.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;

/** A stage of a job (by namespaced label) and the stream location its settings name. */
public class StageStreamLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String stageName;
    /**
     * Kept as a plain string, unlike the StreamLocation type that JobOptions uses.
     */
    private String location;

    public StageStreamLocation() {
    }

    public StageStreamLocation(String stageName, String location) {
        this.stageName = stageName;
        this.location = location;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        // Renders as name=location, for example ns.Read=file:/data/in.csv, with a null part shown
        // as the text null.
        return stageName + "=" + location;
    }
}
