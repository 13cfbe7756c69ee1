/*
 * Builds one audit event. Its object id, object type and event are fixed in the constructor. Tags
 * and additional data grow through tag and additionalData, which return this so that calls can be
 * chained.
 */
package com.pb.spectrum.api.audit.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One audited event: what happened (event) to which object (id and type), with tags and extra data. */
public class LogEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String objectId;
    private final String objectType;
    private final String event;
    /**
     * The list keeps tags in the order added, including repeats.
     */
    private final List<String> tags = new ArrayList<String>();
    /**
     * Insertion order is kept; a repeated key replaces its value but keeps its first position.
     */
    private final Map<String, String> additionalData = new LinkedHashMap<String, String>();

    public LogEvent(String objectId, String objectType, String event) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.event = event;
    }

    public LogEvent tag(String tag) {
        tags.add(tag);
        return this;
    }

    public LogEvent additionalData(String key, String value) {
        additionalData.put(key, value);
        return this;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getEvent() {
        return event;
    }

    public List<String> getTags() {
        // These getters return the live collections, so changes by the caller show in toString.
        return tags;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    @Override
    public String toString() {
        // For example, event "deleted", type "flow", id "f1" and tag "x" give "deleted flow f1
        // [x]". Empty tags or data add nothing.
        return event + " " + objectType + " " + objectId + (tags.isEmpty() ? "" : " " + tags)
                + (additionalData.isEmpty() ? "" : " " + additionalData);
    }
}
