/*
 * Carries one listed dataflow as a plain bean: its name, its DataflowType and an exposed flag, set
 * either through the three-argument constructor or through the setters after the no-argument one.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;

/**
 * A stored dataflow as listed: its name, kind and whether a version of it is exposed.
 */
public class DataflowDescriptor {

    private String name;
    private DataflowType type;
    private boolean exposed;

    /**
     * Leaves every field at its default (name and type null, exposed false) for the setters to
     * fill afterwards.
     */
    public DataflowDescriptor() {
    }

    public DataflowDescriptor(String name, DataflowType type, boolean exposed) {
        this.name = name;
        this.type = type;
        this.exposed = exposed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataflowType getType() {
        return type;
    }

    public void setType(DataflowType type) {
        this.type = type;
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }
}
