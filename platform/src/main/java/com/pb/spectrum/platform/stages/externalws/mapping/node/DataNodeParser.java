package com.pb.spectrum.platform.stages.externalws.mapping.node;

import com.g1.dcg.stage.metadata.Field;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;

import java.util.List;
import java.util.Map;

/**
 * Reads a source into record data: field name to value, objects as maps, repeated values as
 * lists.
 */
public interface DataNodeParser<T> {

    Map<String, Object> parse(T source) throws MapperException;

    /**
     * The record fields a parse yields.
     */
    List<Field> getFields();
}
