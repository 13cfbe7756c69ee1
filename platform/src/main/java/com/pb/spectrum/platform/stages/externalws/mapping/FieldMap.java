package com.pb.spectrum.platform.stages.externalws.mapping;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;

/**
 * Ties a mapping node to a field of the record. A node built with field false has no field of
 * its own: an object node so marked shares its parent's record (its children's fields sit
 * beside the parent's), while any other node keeps its name.
 */
public class FieldMap {

    private final String name;
    private final boolean field;

    public FieldMap(String name) {
        this(name, true);
    }

    public FieldMap(String name, boolean field) {
        this.name = name;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public boolean isField() {
        return field;
    }

    /**
     * The stage field this node stands for.
     */
    public Field createField(FieldType type) {
        Field result = new Field();
        result.setName(name);
        result.setType(type);
        return result;
    }
}
