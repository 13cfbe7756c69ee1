package com.pb.spectrum.platform.stages.externalws.mapping.mapper;

import com.g1.dcg.stage.metadata.Field;

import java.util.List;
import java.util.Map;

/**
 * Maps record data (field name to value; objects are maps, repeated values lists) to T.
 */
public interface Mapper<T> {

    T map(Map<String, Object> data) throws MapperException;

    /**
     * The record fields this mapper reads.
     */
    List<Field> getFields();
}
