/*
 * Binds the connection-definitions root element, whose repeated connection-definition children are
 * the entries the installer walks.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.connection.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "connection-definitions")
@XmlType(name = "connection-definitions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceConnectionMetadata {

    @XmlElement(name="connection-definition", type = ResourceConnectionDefinition.class)
    protected List<ResourceConnectionDefinition> resourceConnectionDefinition;

    /**
     * Creates an empty list when the element had no children, so the installer's loop simply does
     * nothing; the field itself is returned.
     */
    public List<ResourceConnectionDefinition> getResourceConnectionDefinition() {
        if (resourceConnectionDefinition == null) {
        	resourceConnectionDefinition = new ArrayList<ResourceConnectionDefinition>();
        }
        return this.resourceConnectionDefinition;
    	}
}
