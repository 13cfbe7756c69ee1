/*
 * Location subclass that holds a reference to another location and reports that location's stream
 * as its own.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** A location that refers to a concrete location of another activity and shares its stream. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RefActivityLocation extends ActivityInterfaceLocation {
    private static final long serialVersionUID = 1L;

    /**
     * Marshalled inline as a full ConcreteActivityLocation element, so reading the XML back
     * produces a separate object with equal values, not the other activity's own instance.
     */
    @XmlElement(type = ConcreteActivityLocation.class)
    private ActivityInterfaceLocation ref;

    public ActivityInterfaceLocation getRef() {
        return ref;
    }

    public void setRef(ActivityInterfaceLocation ref) {
        this.ref = ref;
    }

    @Override
    public StreamDataSourceLocation getLocation() {
        // A null ref gives null; otherwise the call is passed on to the referenced location.
        return ref == null ? null : ref.getLocation();
    }
}
