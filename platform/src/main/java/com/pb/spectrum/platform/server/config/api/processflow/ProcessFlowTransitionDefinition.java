/*
 * JAXB-bound link from one activity to another within a process flow, with an optional type and
 * condition. Its two endpoints are written as ID references rather than as copies of the
 * activities.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;

/** A transition between two activities of a process flow definition. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessFlowTransitionDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Written as an attribute; unlike activityId, it is not declared as an XML ID, so nothing here
     * can refer to a transition by it.
     */
    @XmlAttribute
    private String id;
    /** CONDITION, OTHERWISE, or none for an unconditional transition. */
    private String transitionType;
    /** The condition expression of a CONDITION transition. */
    private String condition;
    /**
     * Written as the referenced activity's activityId. When the XML is read, JAXB resolves that
     * value to the activity object with the same ID in the same document, so the activity must be
     * among that document's activities and must have an activityId.
     */
    @XmlIDREF
    private ProcessFlowActivityDefinition fromActivity;
    @XmlIDREF
    private ProcessFlowActivityDefinition toActivity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(String transitionType) {
        this.transitionType = transitionType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public ProcessFlowActivityDefinition getFromActivity() {
        return fromActivity;
    }

    public void setFromActivity(ProcessFlowActivityDefinition fromActivity) {
        this.fromActivity = fromActivity;
    }

    public ProcessFlowActivityDefinition getToActivity() {
        return toActivity;
    }

    public void setToActivity(ProcessFlowActivityDefinition toActivity) {
        this.toActivity = toActivity;
    }
}
