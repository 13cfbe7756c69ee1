/*
 * Binds a transformer's name attribute and its settings. XmlContentAdapter writes the settings as
 * embedded XML when the string is one XML element, and as text otherwise.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A transformer applied to the records on a channel: its kind (for example "converter") and
 * its settings XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldTransformerDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    /**
     * Reading goes through the adapter, so whitespace-only text between child elements of the
     * settings element is not kept in this string.
     */
    @XmlElement
    @XmlJavaTypeAdapter(XmlContentAdapter.class)
    private String settings;

    /**
     * Lets JAXB create the object before it sets the fields.
     */
    public FieldTransformerDefinition() {
    }

    public FieldTransformerDefinition(String name, String settings) {
        this.name = name;
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }
}
