package com.pb.spectrum.platform.server.config.core.processflow;

/**
 * A stored process flow as listed: its name and whether a version of it is exposed.
 */
public class ProcessFlowDescriptor {

    private String name;
    private boolean exposed;

    public ProcessFlowDescriptor() {
    }

    public ProcessFlowDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }
}
