package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An output of a service or subflow dataflow: the stage (by id and label) through which records
 * leave the flow, its schema and the port it reads from.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowOutputDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "id")
    private String stageId;

    @XmlElement
    private String label;

    @XmlElement
    private SchemaDefinition schema;

    @XmlElement(name = "input_port")
    private DataflowInputPortDefinition inputPort;

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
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

    public DataflowInputPortDefinition getInputPort() {
        return inputPort;
    }

    public void setInputPort(DataflowInputPortDefinition inputPort) {
        this.inputPort = inputPort;
    }
}
