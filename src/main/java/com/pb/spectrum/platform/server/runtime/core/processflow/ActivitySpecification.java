/*
 * A plain bean with no logic: every value comes in through a setter, and nothing here checks it,
 * so a null name, type or factory id stays null. The five boolean flags are primitives, so a
 * declaration that never sets one reads false for it, never null. The factory id is kept as a
 * plain string, and nothing here checks that a bean with that id exists or that it is an
 * ActivityTemplateFactory. A caller that needs those guarantees has to check them itself when it
 * reads the specification.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow;

/**
 * A process flow activity a CAR declares as a bean in its Spring XML: its name and type, the
 * shape of its interface and the id of the ActivityTemplateFactory bean that builds it.
 */
public class ActivitySpecification {

    private String name;
    private String type;
    private String factoryId;
    /**
     * The flags below start false and can only be set to true or false again; they can never be
     * unset.
     */
    private boolean allowDynamicInput;
    private boolean allowDynamicOutput;
    private boolean splitCapable;
    private boolean joinCapable;
    private boolean requireConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFactoryId() {
        return factoryId;
    }

    public void setFactoryId(String factoryId) {
        this.factoryId = factoryId;
    }

    public boolean isAllowDynamicInput() {
        return allowDynamicInput;
    }

    public void setAllowDynamicInput(boolean allowDynamicInput) {
        this.allowDynamicInput = allowDynamicInput;
    }

    public boolean isAllowDynamicOutput() {
        return allowDynamicOutput;
    }

    public void setAllowDynamicOutput(boolean allowDynamicOutput) {
        this.allowDynamicOutput = allowDynamicOutput;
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
}
