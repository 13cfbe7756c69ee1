/*
 * Holds a mode's name and its restrictions, which may mix ExpirationRestriction and
 * UsageRestriction, since both extend the abstract Restriction. The list starts empty, and
 * getRestrictions returns the stored list, so adding to it changes the mode.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.ArrayList;
import java.util.List;

/**
 * A licensed mode of a feature and its restrictions.
 */
public class Mode {

    private String name;
    private List<Restriction> restrictions = new ArrayList<Restriction>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(List<Restriction> restrictions) {
        this.restrictions = restrictions;
    }
}
