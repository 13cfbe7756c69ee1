package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The type of a field in a dataflow's input or output schema: a plain type, a list or a schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class FieldTypeDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    protected FieldTypeDefinition() {
    }

    protected FieldTypeDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
