package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

/**
 * One node of a mapping tree: writes the value of its record field into the output under a
 * parent of type T.
 */
public abstract class MapperBuilder<T> {

    private final FieldMap fieldMap;

    protected MapperBuilder(FieldMap fieldMap) {
        this.fieldMap = fieldMap;
    }

    public FieldMap getFieldMap() {
        return fieldMap;
    }

    /**
     * Writes value (a scalar, a map for an object, a list for a repeated node, or null when the
     * record has none) under parent.
     */
    public abstract void build(T parent, Object value) throws MapperException;

    /**
     * The record field this node reads.
     */
    public abstract Field getField();
}
