/*
 * Binds one schema field: its name attribute and a single child element whose tag picks the
 * concrete class of its type.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * A named, typed field of a schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    /**
     * On reading, the tag chooses the subclass; on writing, the subclass chooses the tag:
     * concrete_type, list_type or schema_type. If none of these children is present, type stays
     * null.
     */
    @XmlElements({
        @XmlElement(name = "concrete_type", type = ConcreteFieldTypeDefinition.class),
        @XmlElement(name = "list_type", type = ListFieldTypeDefinition.class),
        @XmlElement(name = "schema_type", type = SchemaFieldTypeDefinition.class)
    })
    private FieldTypeDefinition type;

    /**
     * Lets JAXB create the object before it sets the name and type.
     */
    public FieldDefinition() {
    }

    public FieldDefinition(String name, FieldTypeDefinition type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldTypeDefinition getType() {
        return type;
    }

    public void setType(FieldTypeDefinition type) {
        this.type = type;
    }
}
