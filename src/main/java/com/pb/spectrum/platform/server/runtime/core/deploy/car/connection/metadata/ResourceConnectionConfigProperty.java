/*
 * Binds one config-property element of a connection definition to four string fields through JAXB,
 * and the installer turns each instance into a PropertyMetadata. With field access, the
 * annotations on the fields decide the element names, and the getters and setters play no part in
 * binding.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Being a root element as well allows a lone config-property element to be read as a document of
 * its own.
 */
@XmlRootElement(name = "config-property")
@XmlType(name = "config-property")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionConfigProperty {

    /**
     * A missing element leaves its field null, and the matching getter returns that null
     * unchanged.
     */
    @XmlElement(name="description")
    protected String description;

    @XmlElement(name="config-property-name")
    protected String configPropertyName;

    /**
     * The type stays a plain string; nothing here checks it or converts the value to it, so both
     * reach PropertyMetadata as read.
     */
    @XmlElement(name="config-property-type")
    protected String configPropertyType;

    /**
     * Field access binds private fields too, so this value is read from config-property-value
     * exactly like the protected ones.
     */
    @XmlElement(name="config-property-value")
    private String configPropertyValue;


    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the configPropertyName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigPropertyName() {
        return configPropertyName;
    }

    /**
     * Sets the value of the configPropertyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigPropertyName(String value) {
        this.configPropertyName = value;
    }

    /**
     * Gets the value of the configPropertyType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigPropertyType() {
        return configPropertyType;
    }

    /**
     * Sets the value of the configPropertyType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigPropertyType(String value) {
        this.configPropertyType = value;
    }

	public String getConfigPropertyValue() {
		return configPropertyValue;
	}

	public void setConfigPropertyValue(String configPropertyValue) {
		this.configPropertyValue = configPropertyValue;
	}

}
