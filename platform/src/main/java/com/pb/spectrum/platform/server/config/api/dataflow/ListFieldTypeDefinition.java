/*
 * Describes a list type whose element type is another FieldTypeDefinition, so types can nest, for
 * example a list of lists of schemas.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * A list field type and the type of its elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ListFieldTypeDefinition extends FieldTypeDefinition {

    private static final long serialVersionUID = 1L;

    /**
     * Uses the same three tag choices as FieldDefinition, so the element type can itself be a list
     * or schema type and nest to any depth.
     */
    @XmlElements({
        @XmlElement(name = "concrete_type", type = ConcreteFieldTypeDefinition.class),
        @XmlElement(name = "list_type", type = ListFieldTypeDefinition.class),
        @XmlElement(name = "schema_type", type = SchemaFieldTypeDefinition.class)
    })
    private FieldTypeDefinition type;

    public ListFieldTypeDefinition() {
    }

    /**
     * The list type's own name goes to the base class; type describes the elements.
     */
    public ListFieldTypeDefinition(String name, FieldTypeDefinition type) {
        super(name);
        this.type = type;
    }

    public FieldTypeDefinition getType() {
        return type;
    }

    public void setType(FieldTypeDefinition type) {
        this.type = type;
    }
}
