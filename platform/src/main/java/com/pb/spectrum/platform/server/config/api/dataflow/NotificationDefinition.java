/*
 * Binds a notification's event types and destinations as wrapped lists (event_types/event_type and
 * destinations/destination), and its subject and message templates as single elements. The getters
 * hand back the live lists, so a caller that adds to them changes this definition.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A mail notification of a job or process flow: the events it is sent on, the addresses, and
 * the subject and message templates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NotificationDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each event type carries its own filters; the list keeps document order.
     */
    @XmlElementWrapper(name = "event_types")
    @XmlElement(name = "event_type")
    private List<EventType> eventTypes = new ArrayList<EventType>();

    /**
     * One plain string per destination element, kept in order and with any duplicates.
     */
    @XmlElementWrapper(name = "destinations")
    @XmlElement(name = "destination")
    private List<String> destinations = new ArrayList<String>();

    /**
     * Subject and message templates are held as read; nothing here fills them in.
     */
    @XmlElement(name = "subject_template")
    private String subjectTemplate;

    /**
     * Null when the XML has no message_template element.
     */
    @XmlElement(name = "message_template")
    private String messageTemplate;

    public List<EventType> getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(List<EventType> eventTypes) {
        this.eventTypes = eventTypes;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }
}
