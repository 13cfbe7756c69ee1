/*
 * JAXB-bound description of one activity in a process flow: its identity, label, input and output
 * locations, optional join and split settings and a settings string. Transitions point at it
 * through activityId. templateConfig copies the name, label, locations and settings into a new
 * TemplateConfig. Join and Split are small nested beans that each carry a single attribute.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import com.g1.dcg.activity.ActivityLocation;
import com.g1.dcg.activity.TemplateConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlID;

/** One activity of a process flow definition. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessFlowActivityDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Written as an XML attribute and marked as the document-wide ID, so it must be unique within
     * one process flow document. ProcessFlowTransitionDefinition refers to activities by this
     * value.
     */
    @XmlID
    @XmlAttribute
    private String activityId;
    private String activityName;
    private String type;
    private String label;
    /**
     * Each entry is written as a location element for a ConcreteActivityLocation or a ref element
     * for a RefActivityLocation, all inside an inputs wrapper. When the XML is read back, the
     * element name decides which class is created.
     */
    @XmlElementWrapper(name = "inputs")
    @XmlElements({@XmlElement(name = "location", type = ConcreteActivityLocation.class),
            @XmlElement(name = "ref", type = RefActivityLocation.class)})
    private List<ActivityInterfaceLocation> inputs = new ArrayList<ActivityInterfaceLocation>();
    /**
     * Uses the same location/ref mapping as the inputs, but under an outputs wrapper.
     */
    @XmlElementWrapper(name = "outputs")
    @XmlElements({@XmlElement(name = "location", type = ConcreteActivityLocation.class),
            @XmlElement(name = "ref", type = RefActivityLocation.class)})
    private List<ActivityInterfaceLocation> outputs = new ArrayList<ActivityInterfaceLocation>();
    /**
     * Join and split stay null unless they are set, and JAXB leaves a null field out of the XML.
     */
    private Join join;
    private Split split;
    private String settings;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /** The registered activity's name (for job activities, the job's name). */
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<ActivityInterfaceLocation> getInputs() {
        return inputs;
    }

    public void setInputs(List<ActivityInterfaceLocation> inputs) {
        this.inputs = inputs;
    }

    public List<ActivityInterfaceLocation> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<ActivityInterfaceLocation> outputs) {
        this.outputs = outputs;
    }

    public Join getJoin() {
        return join;
    }

    public void setJoin(Join join) {
        this.join = join;
    }

    public Split getSplit() {
        return split;
    }

    public void setSplit(Split split) {
        this.split = split;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    /** The template configuration; its locations are this definition's own location objects. */
    public TemplateConfig templateConfig() {
        TemplateConfig config = new TemplateConfig();
        config.setName(activityName);
        config.setLabel(label);
        // A null list yields an empty array instead of failing. Otherwise toArray allocates an
        // array of the right size, so two inputs give an array of length two holding the same two
        // location objects.
        config.setInputLocations(inputs == null ? new ActivityLocation[0] : inputs.toArray(new ActivityLocation[0]));
        config.setOutputLocations(outputs == null ? new ActivityLocation[0] : outputs.toArray(new ActivityLocation[0]));
        config.setSettings(settings);
        return config;
    }

    /**
     * Holds the join type as an attribute of the join element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Join implements Serializable {
        private static final long serialVersionUID = 1L;

        @XmlAttribute
        private String joinType;

        public String getJoinType() {
            return joinType;
        }

        public void setJoinType(String joinType) {
            this.joinType = joinType;
        }
    }

    /**
     * Holds the split type as an attribute of the split element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Split implements Serializable {
        private static final long serialVersionUID = 1L;

        @XmlAttribute
        private String splitType;

        public String getSplitType() {
            return splitType;
        }

        public void setSplitType(String splitType) {
            this.splitType = splitType;
        }
    }
}
