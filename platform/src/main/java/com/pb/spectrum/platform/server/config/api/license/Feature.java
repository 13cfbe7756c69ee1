/*
 * One level of the licence tree: a License holds Modules, a Module holds Features, a Feature holds
 * Modes, and a Mode holds Restrictions. The modes list starts empty.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.ArrayList;
import java.util.List;

/**
 * A licensed feature of a module and its modes.
 */
public class Feature {

    private String name;
    private List<Mode> modes = new ArrayList<Mode>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Mode> getModes() {
        return modes;
    }

    public void setModes(List<Mode> modes) {
        this.modes = modes;
    }
}
