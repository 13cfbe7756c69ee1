/*
 * Location subclass that stores its stream location directly and returns that same object from
 * getLocation.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A location that holds its own stream location (null until bound). */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConcreteActivityLocation extends ActivityInterfaceLocation {
    private static final long serialVersionUID = 1L;

    /**
     * JAXB writes this as a child element through FIELD access; a RefActivityLocation that points
     * here reads it through its ref.
     */
    private StreamDataSourceLocation location;

    @Override
    public StreamDataSourceLocation getLocation() {
        return location;
    }

    public void setLocation(StreamDataSourceLocation location) {
        this.location = location;
    }
}
