/*
 * Holds a mixed, ordered list of output locations in which each entry's element name selects its
 * subclass.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The stream locations of an activity's outputs: concrete (&lt;location&gt;) or referring to
 * another activity (&lt;ref&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"output"})
public class Outputs {

    // The runtime class decides the element written: a ConcreteLocationType entry becomes location
    // and a RefLocationType entry becomes ref, and reading maps each element name back to its
    // class.
    @XmlElements({
        @XmlElement(name = "location", type = ConcreteLocationType.class),
        @XmlElement(name = "ref", type = RefLocationType.class)
    })
    protected List<StreamLocationType> output;

    /** The live list of locations. */
    public List<StreamLocationType> getOutput() {
        // Creating the list on first access lets equals and hashCode work on an unset list as if
        // it were empty.
        if (output == null) {
            output = new ArrayList<StreamLocationType>();
        }
        return output;
    }

    @Override
    public boolean equals(Object obj) {
        // Entry equality requires the same runtime class, so a location and a ref with the same
        // stage name are not equal.
        return obj instanceof Outputs && Objects.equals(getOutput(), ((Outputs) obj).getOutput());
    }

    @Override
    public int hashCode() {
        return getOutput().hashCode();
    }
}
