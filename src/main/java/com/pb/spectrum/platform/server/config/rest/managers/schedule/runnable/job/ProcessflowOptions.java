/*
 * Pairs a repeated activity_options list with an optional destinations element, written in that
 * order. The list has no setter and is created on first access, while destinations is a plain
 * field that may be null.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The options of a scheduled process flow run: per activity, and the addresses to notify.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"activityOptions", "destinations"})
public class ProcessflowOptions {

    // Each list entry is written as its own activity_options element, with no wrapper element
    // around them.
    @XmlElement(name = "activity_options")
    protected List<ActivityOptions> activityOptions;
    protected Destinations destinations;

    /** The live list of activity options. */
    public List<ActivityOptions> getActivityOptions() {
        if (activityOptions == null) {
            activityOptions = new ArrayList<ActivityOptions>();
        }
        return activityOptions;
    }

    public Destinations getDestinations() {
        return destinations;
    }

    public void setDestinations(Destinations value) {
        this.destinations = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProcessflowOptions)) {
            return false;
        }
        ProcessflowOptions other = (ProcessflowOptions) obj;
        // The getter turns a null list into an empty one, so an unset list equals an empty list;
        // list order matters.
        return Objects.equals(getActivityOptions(), other.getActivityOptions()) && Objects.equals(destinations, other.destinations);
    }

    @Override
    public int hashCode() {
        // Also calls the getter, which keeps hashCode consistent with equals when the list is
        // unset.
        return Objects.hash(getActivityOptions(), destinations);
    }
}
