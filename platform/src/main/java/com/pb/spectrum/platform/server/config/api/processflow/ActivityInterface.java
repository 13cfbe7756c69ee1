/*
 * Serializable bean describing what an activity exposes: five flags and two lists of input and
 * output location metadata, all read and written through plain accessors. A new instance has every
 * flag false and both lists empty.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What an activity offers a process flow: its locations and whether it can split, join and so on. */
public class ActivityInterface implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Flags default to false, so an instance built without setters claims no dynamic locations, no
     * split or join support and no need for configuration.
     */
    private boolean dynamicInputs;
    private boolean dynamicOutputs;
    private boolean splitCapable;
    private boolean joinCapable;
    private boolean requireConfig;
    /**
     * Both lists start empty rather than null, but the setters store whatever they are given,
     * including null, and the getters then return that value.
     */
    private List<ActivityLocationMetadata> inputs = new ArrayList<ActivityLocationMetadata>();
    private List<ActivityLocationMetadata> outputs = new ArrayList<ActivityLocationMetadata>();

    public boolean isDynamicInputs() {
        return dynamicInputs;
    }

    public void setDynamicInputs(boolean dynamicInputs) {
        this.dynamicInputs = dynamicInputs;
    }

    public boolean isDynamicOutputs() {
        return dynamicOutputs;
    }

    public void setDynamicOutputs(boolean dynamicOutputs) {
        this.dynamicOutputs = dynamicOutputs;
    }

    public boolean isSplitCapable() {
        return splitCapable;
    }

    public void setSplitCapable(boolean splitCapable) {
        this.splitCapable = splitCapable;
    }

    public boolean isJoinCapable() {
        return joinCapable;
    }

    public void setJoinCapable(boolean joinCapable) {
        this.joinCapable = joinCapable;
    }

    public boolean isRequireConfig() {
        return requireConfig;
    }

    public void setRequireConfig(boolean requireConfig) {
        this.requireConfig = requireConfig;
    }

    /**
     * Returns the live list, so callers can add inputs in place without calling the setter.
     */
    public List<ActivityLocationMetadata> getInputs() {
        return inputs;
    }

    public void setInputs(List<ActivityLocationMetadata> inputs) {
        this.inputs = inputs;
    }

    public List<ActivityLocationMetadata> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<ActivityLocationMetadata> outputs) {
        this.outputs = outputs;
    }
}
