/*
 * JAXB-bound report input, with its name as an attribute and its transformers as a wrapped list
 * that starts empty. The stage field holds a whole DataflowStageDefinition in memory, but only its
 * id goes into the XML. After reading, this field holds whatever StageReferenceAdapter builds from
 * that id, not the stage as it is stored in the dataflow.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An input of a report: the stage of the dataflow whose records feed it (written as the stage
 * id) and the field transformers applied to those records.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowReportInputDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    /**
     * The stage element holds the stage id alone, through StageReferenceAdapter, so the stage's
     * settings, ports and options are not repeated inside the report.
     */
    @XmlElement(name = "stage")
    @XmlJavaTypeAdapter(StageReferenceAdapter.class)
    private DataflowStageDefinition dataflowStageDefinition;

    /**
     * Uses the same wrapped field_transformers layout as DataflowChannelDefinition. The getter
     * returns the live list, and the setter stores the given list as it is.
     */
    @XmlElementWrapper(name = "field_transformers")
    @XmlElement(name = "field_transformer")
    private List<FieldTransformerDefinition> fieldTransformers = new ArrayList<FieldTransformerDefinition>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataflowStageDefinition getDataflowStageDefinition() {
        return dataflowStageDefinition;
    }

    public void setDataflowStageDefinition(DataflowStageDefinition dataflowStageDefinition) {
        this.dataflowStageDefinition = dataflowStageDefinition;
    }

    public List<FieldTransformerDefinition> getFieldTransformers() {
        return fieldTransformers;
    }

    public void setFieldTransformers(List<FieldTransformerDefinition> fieldTransformers) {
        this.fieldTransformers = fieldTransformers;
    }
}
