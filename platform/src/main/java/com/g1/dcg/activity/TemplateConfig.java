/*
 * Mutable holder of the name, label, input and output locations and settings XML that
 * ActivityTemplateFactory turns into a template.
 */
package com.g1.dcg.activity;

/** The configuration an activity template is built from. */
public class TemplateConfig {
    private String name;
    private String label;
    /**
     * Starts empty rather than null, so a config with no locations set can still be looped over;
     * the setters may still store null.
     */
    private ActivityLocation[] inputLocations = new ActivityLocation[0];
    private ActivityLocation[] outputLocations = new ActivityLocation[0];
    private String settings;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The array itself is returned, not a copy, so changes to its elements change this config.
     */
    public ActivityLocation[] getInputLocations() {
        return inputLocations;
    }

    public void setInputLocations(ActivityLocation[] inputLocations) {
        this.inputLocations = inputLocations;
    }

    public ActivityLocation[] getOutputLocations() {
        return outputLocations;
    }

    public void setOutputLocations(ActivityLocation[] outputLocations) {
        this.outputLocations = outputLocations;
    }

    /** The activity's settings XML, or null. */
    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }
}
