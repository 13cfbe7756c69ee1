/*
 * One stage-name-to-URL pair: the URL is the element's text, the stage name is an attribute, and
 * equality compares both.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The stream location (a URL) of one stage (&lt;location stageName="..."&gt;url&lt;/location&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"value"})
public class Location {

    // @XmlValue makes this field the element's text content; a class using it may also have
    // attributes but no child elements.
    @XmlValue
    protected String value;
    // Written as the stageName attribute; required is not enforced when unmarshalling, so the
    // field can be null.
    @XmlAttribute(name = "stageName", required = true)
    protected String stageName;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String value) {
        this.stageName = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location)) {
            return false;
        }
        Location other = (Location) obj;
        // Both parts are compared, so the same URL given for two different stages makes two
        // unequal locations.
        return Objects.equals(value, other.value) && Objects.equals(stageName, other.stageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, stageName);
    }
}
