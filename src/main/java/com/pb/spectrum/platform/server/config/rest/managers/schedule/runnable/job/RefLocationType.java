/*
 * A stream location that points to a stage of another activity, written as activity and stage
 * elements next to the inherited stageName attribute.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A stream location that is the output of a stage of another activity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "refLocationType", propOrder = {"activity", "stage"})
public class RefLocationType extends StreamLocationType {

    // Required only in the schema; JAXB leaves the field null if the element is absent.
    @XmlElement(required = true)
    protected String activity;
    @XmlElement(required = true)
    protected String stage;

    public String getActivity() {
        return activity;
    }

    public void setActivity(String value) {
        this.activity = value;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String value) {
        this.stage = value;
    }

    @Override
    public boolean equals(Object obj) {
        // The casts cannot fail, because super.equals returns false unless obj has exactly this
        // runtime class, and && stops before reaching the casts.
        return super.equals(obj) && Objects.equals(activity, ((RefLocationType) obj).activity)
                && Objects.equals(stage, ((RefLocationType) obj).stage);
    }

    @Override
    public int hashCode() {
        // Includes the parent's stageName hash, so objects that are equal under equals also hash
        // alike.
        return Objects.hash(super.hashCode(), activity, stage);
    }
}
