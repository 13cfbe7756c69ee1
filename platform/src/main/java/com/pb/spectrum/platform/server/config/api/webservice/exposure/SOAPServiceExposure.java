/*
 * A SOAP ServiceExposure that adds an operation name, written as an XML attribute beside the
 * protocol and enabled attributes.
 */
package com.pb.spectrum.platform.server.config.api.webservice.exposure;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * SOAP exposure of a service, with the name of its operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SOAPServiceExposure extends ServiceExposure {

    private static final long serialVersionUID = 1L;

    /**
     * Null by default; JAXB leaves a null attribute out of the XML.
     */
    @XmlAttribute
    private String operationName;

    public SOAPServiceExposure() {
        super(SOAP);
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
