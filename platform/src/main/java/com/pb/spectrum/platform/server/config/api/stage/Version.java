/*
 * Wraps one version string, written to XML as the text of a version element. Two versions are
 * equal when their strings are equal, including when both are null, and hashCode agrees with that.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A version string (of the server, a deployed archive or a stage).
 */
@XmlRootElement(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class Version implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlValue
    private String version;

    public Version() {
    }

    public Version(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && java.util.Objects.equals(version, ((Version) obj).version);
    }

    @Override
    public int hashCode() {
        return version != null ? version.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns the raw string, so a version with no string returns null rather than the text
        // "null".
        return version;
    }
}
