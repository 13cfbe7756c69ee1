/*
 * The base type of output locations, carrying the stageName attribute shared by both kinds.
 * @XmlSeeAlso adds both subclasses to any JAXB context built from this class.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Where a stage of an activity reads or writes: a concrete location or a reference to the
 * output of another activity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "streamLocationType")
@XmlSeeAlso({ConcreteLocationType.class, RefLocationType.class})
public class StreamLocationType {

    @XmlAttribute(name = "stageName", required = true)
    protected String stageName;

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String value) {
        this.stageName = value;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass rather than using instanceof keeps equality symmetric between a base
        // instance and a subclass instance, and it also rejects null.
        return obj != null && obj.getClass() == getClass() && Objects.equals(stageName, ((StreamLocationType) obj).stageName);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode returns 0 for a null stage name.
        return Objects.hashCode(stageName);
    }
}
