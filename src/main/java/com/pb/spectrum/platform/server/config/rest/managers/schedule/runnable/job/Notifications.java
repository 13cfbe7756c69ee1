/*
 * Wraps an ordered list of address strings, each written as a notification element.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The e-mail addresses notified about a run (&lt;notification&gt;address&lt;/notification&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"notification"})
public class Notifications {

    // Stays null until getNotification is first called; there is no setter, so callers add entries
    // to the returned list.
    protected List<String> notification;

    /** The live list of addresses. */
    public List<String> getNotification() {
        // Creating the list here lets equals and hashCode treat an unset list the same as an empty
        // one.
        if (notification == null) {
            notification = new ArrayList<String>();
        }
        return notification;
    }

    @Override
    public boolean equals(Object obj) {
        // Order and duplicates both matter: [a, b] is not equal to [b, a] or to [a, b, b].
        return obj instanceof Notifications && Objects.equals(getNotification(), ((Notifications) obj).getNotification());
    }

    @Override
    public int hashCode() {
        return getNotification().hashCode();
    }
}
