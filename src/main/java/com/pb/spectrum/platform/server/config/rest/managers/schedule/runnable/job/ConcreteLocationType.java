/*
 * Adds a required url element to a StreamLocationType and extends its equality and hash with the
 * url.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A stream location given as a URL.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "concreteLocationType", propOrder = {"url"})
public class ConcreteLocationType extends StreamLocationType {

    @XmlElement(required = true)
    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    @Override
    public boolean equals(Object obj) {
        // The url is compared only when super.equals returns true, because && short-circuits; the
        // cast relies on that check.
        return super.equals(obj) && Objects.equals(url, ((ConcreteLocationType) obj).url);
    }

    @Override
    public int hashCode() {
        // A null url contributes 0, so the hash is then 31 times the parent's hash.
        return 31 * super.hashCode() + Objects.hashCode(url);
    }
}
