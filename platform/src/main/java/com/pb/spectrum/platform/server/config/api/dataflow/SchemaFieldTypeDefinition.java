/*
 * A field type whose value is a record of named fields, written as field elements repeated under
 * its own element.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A field type made of named fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaFieldTypeDefinition extends FieldTypeDefinition {

    private static final long serialVersionUID = 1L;

    /**
     * These fields may have list or schema types of their own, so records can nest.
     */
    @XmlElement(name = "field")
    private List<FieldDefinition> fields = new ArrayList<FieldDefinition>();

    public SchemaFieldTypeDefinition() {
    }

    /**
     * The list passed in is stored as given, not copied.
     */
    public SchemaFieldTypeDefinition(String name, List<FieldDefinition> fields) {
        super(name);
        this.fields = fields;
    }

    public List<FieldDefinition> getFields() {
        return fields;
    }

    public void setFields(List<FieldDefinition> fields) {
        this.fields = fields;
    }
}
