/*
 * Root element of a stage's exposure XML. The single list takes soap and rest elements in document
 * order, and JAXB picks the subclass by element name, so a soap element with operationName "x"
 * becomes a SOAPServiceExposure.
 */
package com.pb.spectrum.platform.server.config.api.webservice.exposure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The exposures a stage declares in its {@code <Class>-exposure.xml}:
 * {@code <serviceExposureSettings><rest/><soap operationName="..."/></serviceExposureSettings>}.
 */
@XmlRootElement(name = "serviceExposureSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceExposureSettings {

    @XmlElements({
        @XmlElement(name = "soap", type = SOAPServiceExposure.class),
        @XmlElement(name = "rest", type = RESTServiceExposure.class)
    })
    private List<ServiceExposure> serviceExposures = new ArrayList<>();

    public List<ServiceExposure> getServiceExposures() {
        return serviceExposures;
    }

    /**
     * Stores the given list itself, not a copy, and keeps null, unlike
     * StageMetadata.setServiceExposures.
     */
    public void setServiceExposures(List<ServiceExposure> serviceExposures) {
        this.serviceExposures = serviceExposures;
    }
}
