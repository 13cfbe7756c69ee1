package com.pb.spectrum.platform.server.runtime.core.report;

import com.g1.dcg.stage.metadata.Field;

import java.util.List;

/** A data set a report template reads: its name, whether it is required and its fields. */
public class DataSetSpecification {
    private final String name;
    private final boolean required;
    private final List<Field> fields;

    public DataSetSpecification(String name, boolean required, List<Field> fields) {
        this.name = name;
        this.required = required;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public List<Field> getFields() {
        return fields;
    }
}
