/*
 * Models the options of one named activity for JAXB. It holds a list of ActivityOption elements,
 * then optional inputs and outputs, and carries the activity name as a required name attribute.
 * The option list is created on the first call to getOption, and there is no setter for it, so
 * callers add options to the returned list.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The options of one activity of a process flow, with the locations of its inputs and outputs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"option", "inputs", "outputs"})
public class ActivityOptions {

    // Stays null until getOption is first called, unless JAXB field access fills it directly.
    protected List<ActivityOption> option;
    protected Inputs inputs;
    protected Outputs outputs;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /** The live list of options. */
    public List<ActivityOption> getOption() {
        if (option == null) {
            option = new ArrayList<ActivityOption>();
        }
        return option;
    }

    public Inputs getInputs() {
        return inputs;
    }

    public void setInputs(Inputs value) {
        this.inputs = value;
    }

    public Outputs getOutputs() {
        return outputs;
    }

    public void setOutputs(Outputs value) {
        this.outputs = value;
    }

    /** The activity's name. */
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActivityOptions)) {
            return false;
        }
        ActivityOptions other = (ActivityOptions) obj;
        // Going through getOption makes an unset list and an empty one compare equal, though the
        // call creates the list on both objects as a side effect.
        return Objects.equals(getOption(), other.getOption()) && Objects.equals(inputs, other.inputs)
                && Objects.equals(outputs, other.outputs) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOption(), inputs, outputs, name);
    }
}
