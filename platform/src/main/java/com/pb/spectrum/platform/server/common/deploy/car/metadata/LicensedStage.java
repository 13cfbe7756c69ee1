/*
 * Binds one stage element inside a licensing module; the required name attribute is its only data.
 */
package com.pb.spectrum.platform.server.common.deploy.car.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A stage a licensing module covers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LicensedStage {

    @XmlAttribute(required = true)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
