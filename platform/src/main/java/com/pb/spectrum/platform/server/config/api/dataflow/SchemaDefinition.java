/*
 * Binds a schema's name attribute and its field elements, which repeat directly under the schema
 * element with no wrapper.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The named fields that a dataflow input takes or a dataflow output gives.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    /**
     * Kept in document order; each field carries a name and one type element.
     */
    @XmlElement(name = "field")
    private List<FieldDefinition> fields = new ArrayList<FieldDefinition>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldDefinition> getFields() {
        return fields;
    }

    public void setFields(List<FieldDefinition> fields) {
        this.fields = fields;
    }
}
