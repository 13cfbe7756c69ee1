/*
 * Field renames by original name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Mapping {

    private final Map<String, String> newNames;

    public Mapping(Map<String, String> newNames) {
        // The map is copied, so later changes to the caller's map do not reach this mapping.
        this.newNames = new HashMap<String, String>(newNames);
    }

    public Set<String> getOriginalNames() {
        return newNames.keySet();
    }

    /**
     * Gives null for a name with no rename: with {"a"→"b"}, "a" gives "b" and "c" gives null.
     */
    public String getNewName(String originalName) {
        return newNames.get(originalName);
    }
}
