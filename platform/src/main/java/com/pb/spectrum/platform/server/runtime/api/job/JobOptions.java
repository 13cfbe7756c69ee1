/*
 * Mutable, serializable set of settings for one job run, filled by a caller and passed to
 * submitJob. Every map starts as a LinkedHashMap, so entries keep insertion order. The
 * single-entry setters and add methods write into whichever map is current, so after setOptions or
 * setLocations they change the map the caller handed in. The getters return live maps, not copies.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Options of one job run: job options, dataflow option values, stream location and schema
 * overrides keyed by stage (namespace + label, or label), and extra notification addresses.
 */
public class JobOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Plain name-to-value job options written by setOption; a repeated name replaces the earlier
     * value.
     */
    private Map<String, String> options = new LinkedHashMap<String, String>();
    private Map<String, String> dataflowOptions = new LinkedHashMap<String, String>();
    private Map<String, StreamLocation> locations = new LinkedHashMap<String, StreamLocation>();
    /**
     * Separate from locations, so the same stage key can have one entry in each map without
     * conflict.
     */
    private Map<String, StreamLocation> locationSchemas = new LinkedHashMap<String, StreamLocation>();
    private List<String> notificationAddresses = new ArrayList<String>();

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public Map<String, String> getDataflowOptions() {
        return dataflowOptions;
    }

    public void setDataflowOptions(Map<String, String> dataflowOptions) {
        this.dataflowOptions = dataflowOptions;
    }

    public void setDataflowOption(String name, String value) {
        dataflowOptions.put(name, value);
    }

    public Map<String, StreamLocation> getLocations() {
        return locations;
    }

    public void setLocations(Map<String, StreamLocation> locations) {
        this.locations = locations;
    }

    public void addLocation(String stageName, StreamLocation location) {
        locations.put(stageName, location);
    }

    /**
     * Returns null both when the stage has no entry and when null was stored under it.
     */
    public StreamLocation getLocation(String stageName) {
        return locations.get(stageName);
    }

    /**
     * A live key view of locations: removing a name from it removes that location too.
     */
    public Set<String> getLocationNames() {
        return locations.keySet();
    }

    public Map<String, StreamLocation> getLocationSchemas() {
        return locationSchemas;
    }

    public void setLocationSchemas(Map<String, StreamLocation> locationSchemas) {
        this.locationSchemas = locationSchemas;
    }

    public void addLocationSchema(String stageName, StreamLocation location) {
        locationSchemas.put(stageName, location);
    }

    public StreamLocation getLocationSchema(String stageName) {
        return locationSchemas.get(stageName);
    }

    public List<String> getNotificationAddresses() {
        return notificationAddresses;
    }

    public void setNotificationAddresses(List<String> notificationAddresses) {
        this.notificationAddresses = notificationAddresses;
    }
}
