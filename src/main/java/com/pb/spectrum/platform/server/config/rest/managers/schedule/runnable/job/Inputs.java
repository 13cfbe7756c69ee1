/*
 * Holds an activity's input locations as one ordered list of StreamLocationType, created on first
 * access by getInput and compared through it.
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
 * The stream locations of an activity's inputs: concrete (&lt;location&gt;) or referring to
 * another activity (&lt;ref&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"input"})
public class Inputs {

    // JAXB picks the subclass by element name: location elements become ConcreteLocationType and
    // ref elements become RefLocationType. Marshalling writes each element back under its own
    // name, in list order.
    @XmlElements({
        @XmlElement(name = "location", type = ConcreteLocationType.class),
        @XmlElement(name = "ref", type = RefLocationType.class)
    })
    protected List<StreamLocationType> input;

    /** The live list of locations. */
    public List<StreamLocationType> getInput() {
        if (input == null) {
            input = new ArrayList<StreamLocationType>();
        }
        return input;
    }

    @Override
    public boolean equals(Object obj) {
        // Unset and empty lists compare equal because both sides go through getInput.
        return obj instanceof Inputs && Objects.equals(getInput(), ((Inputs) obj).getInput());
    }

    @Override
    public int hashCode() {
        return getInput().hashCode();
    }
}
