/*
 * Copies the label and value of a component version attribute into a bean the REST services
 * return; labelComparator orders such attributes by label, ignoring case.
 */
package com.g1.dcg.managers.api;

import java.util.Comparator;

/**
 * A labelled value of a version entry, as the REST services return it.
 */
public class VersionAttribute {

    public static final Comparator<VersionAttribute> labelComparator = new Comparator<VersionAttribute>() {
        public int compare(VersionAttribute a, VersionAttribute b) {
            // String.valueOf turns a null label into "null", so null labels sort as that word
            // instead of throwing.
            return String.valueOf(a.getLabel()).compareToIgnoreCase(String.valueOf(b.getLabel()));
        }
    };

    private String label;
    private String value;

    public VersionAttribute() {
    }

    public VersionAttribute(com.g1.dcg.component.VersionAttribute attribute) {
        this.label = attribute.getLabel();
        this.value = attribute.getValue();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
