/*
 * Serializable holder that pairs a label with a list of version entries; the no-argument
 * constructor and the setters let it be filled one field at a time.
 */
package com.pb.spectrum.platform.server.config.api.platform;

import com.g1.dcg.component.VersionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A labelled group of version entries (for example "Component Information"). */
public class VersionGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label;
    private List<VersionInfo> versionInfos = new ArrayList<VersionInfo>();

    /**
     * Starts with a null label and an empty list.
     */
    public VersionGroup() {
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list show
     * up here.
     */
    public VersionGroup(String label, List<VersionInfo> versionInfos) {
        this.label = label;
        this.versionInfos = versionInfos;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the live list, so adding to it changes this group.
     */
    public List<VersionInfo> getVersionInfos() {
        return versionInfos;
    }

    public void setVersionInfos(List<VersionInfo> versionInfos) {
        this.versionInfos = versionInfos;
    }
}
