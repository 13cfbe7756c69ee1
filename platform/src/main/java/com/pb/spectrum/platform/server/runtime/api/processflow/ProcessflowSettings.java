/*
 * Serializable map of stream locations for one process flow run, passed to submitProcessFlow; it
 * only stores and looks up entries.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Settings of one process flow run: stream locations keyed "activityLabel|locationName". */
public class ProcessflowSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A plain HashMap, so entry order is not kept.
     */
    private Map<String, StreamDataSourceLocation> locations = new HashMap<String, StreamDataSourceLocation>();

    public Map<String, StreamDataSourceLocation> getLocations() {
        return locations;
    }

    public void setLocations(Map<String, StreamDataSourceLocation> locations) {
        this.locations = locations;
    }

    /**
     * Takes the joined key, for example "Read File|input", and returns null when there is no entry
     * for it.
     */
    public StreamDataSourceLocation getLocation(String key) {
        return locations.get(key);
    }
}
