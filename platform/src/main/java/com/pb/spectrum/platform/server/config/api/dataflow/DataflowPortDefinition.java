/*
 * Base of input and output ports. @XmlTransient keeps this abstract class out of JAXB's types, so
 * its fields are written inside each subclass's own element. The channel is written only as its id
 * through ChannelReferenceAdapter. A port that has just been read holds a bare channel that has
 * only that id and no transformers, until DataflowVersionDefinition swaps in the channel with that
 * id.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A port of a stage in a dataflow definition and the channel it is connected to.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class DataflowPortDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The port id is an XML attribute, while portName is written as a child element under the tag
     * name.
     */
    @XmlAttribute(name = "id")
    private String portId;

    @XmlElement(name = "name")
    private String portName;

    @XmlElement
    private String label;

    /**
     * The adapter turns a null channel into a null id and a null id back into null, so an
     * unconnected port stays unconnected across a write and read.
     */
    @XmlElement
    @XmlJavaTypeAdapter(ChannelReferenceAdapter.class)
    private DataflowChannelDefinition channel;

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public DataflowChannelDefinition getChannel() {
        return channel;
    }

    public void setChannel(DataflowChannelDefinition channel) {
        this.channel = channel;
    }
}
