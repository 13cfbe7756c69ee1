/*
 * Holds the addresses of a destinations element as a list of destination strings, created on first
 * access and compared as a list.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The e-mail addresses notified about a process flow run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"destination"})
public class Destinations {

    protected List<String> destination;

    /** The live list of addresses. */
    public List<String> getDestination() {
        if (destination == null) {
            destination = new ArrayList<String>();
        }
        return destination;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing through getDestination treats a missing list as an empty one; order matters,
        // as it does in List.equals.
        return obj instanceof Destinations && Objects.equals(getDestination(), ((Destinations) obj).getDestination());
    }

    @Override
    public int hashCode() {
        // An empty list hashes to 1, which keeps unset and empty lists consistent with equals.
        return getDestination().hashCode();
    }
}
