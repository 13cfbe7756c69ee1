/*
 * Binds one connection-definition element through JAXB: its name, factory class name, description,
 * security type and any number of config-property children. The installer copies these into a
 * registration. Later it rebuilds a connection identity from the factory class and name to
 * unregister it.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "connection-definition")
@XmlType(name = "connection-definition")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionDefinition {

    /**
     * Bound from the element named name; the installer uses it as the connection's name both when
     * registering and when removing.
     */
    @XmlElement(name="name")
    private String connectionName;

    /**
     * Holds a fully qualified class name, which the installer loads through the deployment's class
     * loader and instantiates with its public no-argument constructor.
     */
    @XmlElement(name="connectionfactory-class")
    protected String connectionFactoryClass;

    @XmlElement(name="description")
    protected String description;

    /**
     * Each repeated config-property element becomes one entry, kept in document order.
     */
    @XmlElement(name="config-property", type = ResourceConnectionConfigProperty.class)
    protected List<ResourceConnectionConfigProperty> resourceConnectionConfigProperty;

    @XmlElement(name="security-type")
    private String securityType;

    /**
     * Gets the value of the connectionFactoryClass property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConnectionFactoryClass() {
        return connectionFactoryClass;
    }

    /**
     * Sets the value of the connectionFactoryClass property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConnectionFactoryClass(String value) {
        this.connectionFactoryClass = value;
    }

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

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Creates the list on first call when no config-property element was read, so callers can
     * iterate without a null check. The returned list is the field itself, so changes to it change
     * this definition.
     */
    public List<ResourceConnectionConfigProperty> getConfigProperty() {
        if (resourceConnectionConfigProperty == null) {
            resourceConnectionConfigProperty = new ArrayList<ResourceConnectionConfigProperty>();
        }
        return this.resourceConnectionConfigProperty;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

}
