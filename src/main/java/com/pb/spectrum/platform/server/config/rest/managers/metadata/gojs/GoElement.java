/*
 * Holds a property map for a graph element; Jackson writes it through the getter, while the
 * setter, which Jackson ignores, merges entries into the existing map.
 */
package com.pb.spectrum.platform.server.config.rest.managers.metadata.gojs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class GoElement {

    Map<String, Object> properties = new HashMap<String, Object>();

    @JsonProperty
    public Map<String, Object> getProperties() {
        return properties != null ? properties : Collections.emptyMap();
    }

    @JsonIgnore
    public void setProperties(Map<String, Object> properties) {
        assert properties != null : "properties cannot be null";
        // Merges rather than replaces, so keys from earlier calls remain unless overwritten.
        this.properties.putAll(properties);
    }
}
