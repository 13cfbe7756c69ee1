/*
 * Rebuilds a component version entry tree in the REST form: name and version are copied, each
 * attribute becomes a REST VersionAttribute, and each child entry goes through this same
 * constructor, so the whole tree is converted recursively. nameComparator orders entries by name
 * ignoring case. The no-argument constructor and setters let a serializer fill the bean field by
 * field.
 */
package com.g1.dcg.managers.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A named version entry with its attributes and child entries, as the REST services return it.
 */
public class VersionInfo {

    public static final Comparator<VersionInfo> nameComparator = new Comparator<VersionInfo>() {
        public int compare(VersionInfo a, VersionInfo b) {
            // A null name compares as the text "null" rather than throwing.
            return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        }
    };

    private String name;
    private String version;
    private List<VersionAttribute> attributes = new ArrayList<VersionAttribute>();
    private List<VersionInfo> versionInfos = new ArrayList<VersionInfo>();

    public VersionInfo() {
    }

    /**
     * Recursion goes as deep as the source tree; a null attribute or child list leaves the
     * matching list empty.
     */
    public VersionInfo(com.g1.dcg.component.VersionInfo info) {
        this.name = info.getName();
        this.version = info.getVersion();
        if (info.getAttributes() != null) {
            for (com.g1.dcg.component.VersionAttribute attribute : info.getAttributes()) {
                attributes.add(new VersionAttribute(attribute));
            }
        }
        if (info.getVersionInfos() != null) {
            for (com.g1.dcg.component.VersionInfo child : info.getVersionInfos()) {
                versionInfos.add(new VersionInfo(child));
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<VersionAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<VersionAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<VersionInfo> getVersionInfos() {
        return versionInfos;
    }

    public void setVersionInfos(List<VersionInfo> versionInfos) {
        this.versionInfos = versionInfos;
    }
}
