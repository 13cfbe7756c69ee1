/*
 * Binds one module element under licensing: a required name attribute and the stage elements
 * nested in it, each read into a LicensedStage.
 */
package com.pb.spectrum.platform.server.common.deploy.car.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A licensing module of a CAR and the stages it covers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Module {

    @XmlAttribute(required = true)
    private String name;

    /**
     * The list is created up front and filled in document order.
     */
    @XmlElement(name = "stage")
    private List<LicensedStage> stages = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LicensedStage> getStages() {
        return stages;
    }
}
