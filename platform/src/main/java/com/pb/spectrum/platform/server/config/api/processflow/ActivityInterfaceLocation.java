/*
 * Abstract base for an activity's input or output location. It holds the id and name that both
 * subclasses share, while each subclass decides where getLocation finds its stream.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.ActivityLocation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

/** An input or output of an activity in a process flow definition. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ConcreteActivityLocation.class, RefActivityLocation.class})
public abstract class ActivityInterfaceLocation implements ActivityLocation, Serializable {
    private static final long serialVersionUID = 1L;

    // Because of FIELD access, JAXB binds these fields directly and does not go through the
    // getters and setters when reading or writing XML.
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // The two subclasses here either return a location they store themselves or follow a reference
    // to another location.
    @Override
    public abstract StreamDataSourceLocation getLocation();
}
