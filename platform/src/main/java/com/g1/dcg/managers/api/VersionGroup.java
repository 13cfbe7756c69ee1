/*
 * Converts a platform version group into its REST form: the label is copied and each component
 * VersionInfo is wrapped, in order, in the REST VersionInfo, whose constructor copies its
 * attributes and children.
 */
package com.g1.dcg.managers.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of version entries ("Server Information", "Component Information" ...),
 * as the REST services return it.
 */
public class VersionGroup {

    private String label;
    private List<VersionInfo> versionInfos = new ArrayList<VersionInfo>();

    public VersionGroup() {
    }

    public VersionGroup(com.pb.spectrum.platform.server.config.api.platform.VersionGroup group) {
        this.label = group.getLabel();
        // A null source list leaves an empty list rather than null.
        if (group.getVersionInfos() != null) {
            for (com.g1.dcg.component.VersionInfo info : group.getVersionInfos()) {
                versionInfos.add(new VersionInfo(info));
            }
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<VersionInfo> getVersionInfos() {
        return versionInfos;
    }

    public void setVersionInfos(List<VersionInfo> versionInfos) {
        this.versionInfos = versionInfos;
    }
}
