/*
 * Root of a process flow document, marshalled as a processflow element, holding lists of
 * activities, transitions and notifications. It plugs into the Version base as an entity of type
 * ProcessFlow. Transitions refer to activities of this same document by ID, so both lists must be
 * written and read together for those references to resolve.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/** A process flow: its activities, the transitions between them and its notifications. */
@XmlRootElement(name = "processflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessFlowVersionDefinition extends Version {
    private static final long serialVersionUID = 1L;

    /**
     * Kept separate from the entity identity, because getEntityId reports the name instead of this
     * value.
     */
    private String id;
    private String name;
    private String description;
    /**
     * Written as an activities wrapper with one activity element per entry. All three lists start
     * empty and are returned live, so callers can fill them in place.
     */
    @XmlElementWrapper(name = "activities")
    @XmlElement(name = "activity")
    private List<ProcessFlowActivityDefinition> activities = new ArrayList<ProcessFlowActivityDefinition>();
    @XmlElementWrapper(name = "transitions")
    @XmlElement(name = "transition")
    private List<ProcessFlowTransitionDefinition> transitions = new ArrayList<ProcessFlowTransitionDefinition>();
    @XmlElementWrapper(name = "notifications")
    @XmlElement(name = "notification")
    private List<NotificationDefinition> notifications = new ArrayList<NotificationDefinition>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Identifies the entity by name rather than by the id field, so renaming a process flow
     * changes its entity id while id stays the same.
     */
    @Override
    public String getEntityId() {
        return name;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.ProcessFlow;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ProcessFlowActivityDefinition> getActivities() {
        return activities;
    }

    public void setActivities(List<ProcessFlowActivityDefinition> activities) {
        this.activities = activities;
    }

    public List<ProcessFlowTransitionDefinition> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<ProcessFlowTransitionDefinition> transitions) {
        this.transitions = transitions;
    }

    public List<NotificationDefinition> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<NotificationDefinition> notifications) {
        this.notifications = notifications;
    }
}
