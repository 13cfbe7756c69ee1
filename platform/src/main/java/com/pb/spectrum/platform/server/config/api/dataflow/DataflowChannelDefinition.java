/*
 * JAXB-bound channel, read and written by field access, with the id as an XML attribute and the
 * transformers as a wrapped list. Ports write only this id. When ports are read back,
 * ChannelReferenceAdapter builds a bare channel through the one-argument constructor, and its
 * transformer list stays empty.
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

/**
 * A connection between an output port and an input port, with the field transformers applied to
 * the records on it. Ports refer to their channel by id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowChannelDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This attribute value is the only part of the channel that a port writes in its place.
     */
    @XmlAttribute(name = "id")
    private String channelId;

    /**
     * Written as a field_transformers element that wraps one field_transformer per entry. The list
     * starts empty, and the setter stores the given list as it is.
     */
    @XmlElementWrapper(name = "field_transformers")
    @XmlElement(name = "field_transformer")
    private List<FieldTransformerDefinition> fieldTransformers = new ArrayList<FieldTransformerDefinition>();

    /**
     * JAXB needs a no-argument constructor to create the object before it fills the fields.
     */
    public DataflowChannelDefinition() {
    }

    public DataflowChannelDefinition(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public List<FieldTransformerDefinition> getFieldTransformers() {
        return fieldTransformers;
    }

    public void setFieldTransformers(List<FieldTransformerDefinition> fieldTransformers) {
        this.fieldTransformers = fieldTransformers;
    }
}
