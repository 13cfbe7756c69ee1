/*
 * A JAXB root element for a scheduled process flow's runnable, the counterpart of Job: a name plus
 * optional per-activity options. It converts to and from XML through JaxbXml and compares by value
 * across its whole tree.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The runnable of a scheduled process flow: its name and the options of its activities
 * (&lt;processflow&gt;&lt;name/&gt;&lt;processflow_options/&gt;&lt;/processflow&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"name", "processflowOptions"})
@XmlRootElement(name = "processflow")
public class Processflow {

    // Required only in the schema; unmarshalling XML that has no name element leaves this field
    // null.
    @XmlElement(required = true)
    protected String name;
    // Written as the processflow_options element; stays null when that element is absent.
    @XmlElement(name = "processflow_options")
    protected ProcessflowOptions processflowOptions;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ProcessflowOptions getProcessflowOptions() {
        return processflowOptions;
    }

    public void setProcessflowOptions(ProcessflowOptions value) {
        this.processflowOptions = value;
    }

    public static String serialize(Processflow processflow) throws JAXBException {
        // The output has no XML declaration and is indented, because JaxbXml.write sets both of
        // those marshaller properties.
        return JaxbXml.write(processflow);
    }

    public static Processflow deserialize(String processflowXml) throws JAXBException {
        // Null or blank input returns null instead of failing, so callers must handle a null
        // result.
        return JaxbXml.read(processflowXml, Processflow.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Processflow)) {
            return false;
        }
        Processflow other = (Processflow) obj;
        // A deep comparison through ProcessflowOptions.equals, which compares the activity options
        // list in order and then the destinations.
        return Objects.equals(name, other.name) && Objects.equals(processflowOptions, other.processflowOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, processflowOptions);
    }
}
