/*
 * Base of the per-protocol exposures: it holds the protocol name and an enabled flag, and both are
 * written as XML attributes. Subclasses pass REST or SOAP to the protocol constructor.
 */
package com.pb.spectrum.platform.server.config.api.webservice.exposure;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Exposure of a service stage as a web service over one protocol (REST or SOAP).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceExposure implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String REST = "REST";
    public static final String SOAP = "SOAP";

    @XmlAttribute
    private String protocol;

    /**
     * True by default, so a new exposure, or one read from XML without this attribute, is enabled.
     */
    @XmlAttribute
    private boolean enabled = true;

    public ServiceExposure() {
    }

    public ServiceExposure(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
