package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An input or output of a service or subflow dataflow: the stage (by id and label) through
 * which records enter or leave the flow, and its schema.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class DataflowBoundaryDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "id")
    private String stageId;

    @XmlElement
    private String label;

    @XmlElement
    private SchemaDefinition schema;

    public String getStageId() {
        return stageId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public SchemaDefinition getSchema() {
        return schema;
    }

    public void setSchema(SchemaDefinition schema) {
        this.schema = schema;
    }
}
