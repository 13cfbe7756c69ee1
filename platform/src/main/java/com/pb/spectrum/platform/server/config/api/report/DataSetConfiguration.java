/*
 * Holds one data set that a report template reads: its name, a required flag and the list of
 * metadata fields. It is a plain serializable bean with no checks on any value.
 */
package com.pb.spectrum.platform.server.config.api.report;

import com.g1.dcg.stage.metadata.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A data set a report template reads, with the fields it expects. */
public class DataSetConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean required;
    /**
     * Starts empty, so a bean built by the no-argument constructor returns a list rather than
     * null. The three-argument constructor and setFields store the caller's list itself rather
     * than a copy, so later edits to that list show here. Passing null replaces the empty default
     * with null.
     */
    private List<Field> fields = new ArrayList<Field>();

    public DataSetConfiguration() {
    }

    public DataSetConfiguration(String name, boolean required, List<Field> fields) {
        this.name = name;
        this.required = required;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }
}
