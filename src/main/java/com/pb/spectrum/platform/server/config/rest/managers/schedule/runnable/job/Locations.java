/*
 * Wraps an ordered list of Location entries, each written as a repeated location element with no
 * extra wrapper element.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The stream locations that replace those of source and sink stages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"location"})
public class Locations {

    // Stays null until it is first read through the getter or filled by JAXB during unmarshalling.
    protected List<Location> location;

    /** The live list of locations. */
    public List<Location> getLocation() {
        // Creating the list here means equals and hashCode never see null, so an unset list equals
        // an empty one.
        if (location == null) {
            location = new ArrayList<Location>();
        }
        return location;
    }

    @Override
    public boolean equals(Object obj) {
        // List equality depends on order: the same locations in a different order are not equal.
        return obj instanceof Locations && Objects.equals(getLocation(), ((Locations) obj).getLocation());
    }

    @Override
    public int hashCode() {
        return getLocation().hashCode();
    }
}
