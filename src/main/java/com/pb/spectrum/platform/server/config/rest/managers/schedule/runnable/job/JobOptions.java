/*
 * Holds the four optional option groups of a job run, each written as its own child element in
 * propOrder order. Stage options and dataflow options share the Options type and differ only in
 * their element name. Any group may be null, which means the element is absent from the XML.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The options of a scheduled job run: stage options, dataflow options, the stream locations of
 * source and sink stages, and the addresses to notify.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"options", "dataflowOptions", "locations", "notifications"})
public class JobOptions {

    // With field access and no annotation, the element name is the field name, options.
    protected Options options;
    // The dataflow_options element name is the only thing that tells these options apart from
    // stage options on the wire.
    @XmlElement(name = "dataflow_options")
    protected Options dataflowOptions;
    protected Locations locations;
    protected Notifications notifications;

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options value) {
        this.options = value;
    }

    public Options getDataflowOptions() {
        return dataflowOptions;
    }

    public void setDataflowOptions(Options value) {
        this.dataflowOptions = value;
    }

    public Locations getLocations() {
        return locations;
    }

    public void setLocations(Locations value) {
        this.locations = value;
    }

    public Notifications getNotifications() {
        return notifications;
    }

    public void setNotifications(Notifications value) {
        this.notifications = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JobOptions)) {
            return false;
        }
        JobOptions other = (JobOptions) obj;
        // Objects.equals treats two null groups as equal, but a null group is not equal to an
        // empty one; for example, a null Locations differs from a Locations with no entries.
        return Objects.equals(options, other.options) && Objects.equals(dataflowOptions, other.dataflowOptions)
                && Objects.equals(locations, other.locations) && Objects.equals(notifications, other.notifications);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(options, dataflowOptions, locations, notifications);
    }
}
