/*
 * Holds a module's name and its features, the level between License and Feature. The list starts
 * empty, and the getter returns the stored list itself, so callers edit it in place.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.ArrayList;
import java.util.List;

/**
 * A licensed module and its features.
 */
public class Module {

    private String name;
    private List<Feature> features = new ArrayList<Feature>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }
}
