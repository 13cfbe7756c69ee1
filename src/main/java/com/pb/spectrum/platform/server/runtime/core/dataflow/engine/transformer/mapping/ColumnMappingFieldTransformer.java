/*
 * Renames keys of a record map using a fixed table. The table is built once from settings and then
 * applied in place to each record by transform.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;

import java.util.HashMap;
import java.util.Map;

public class ColumnMappingFieldTransformer implements FieldTransformer{

    private Mapping mapping;

    public ColumnMappingFieldTransformer(ColumnMappingFieldTransformerSettings settings) throws FieldTransformerException {

        Map<String,String> columnMappings = new HashMap<String,String>();
        // A repeated original name keeps the new name from the last entry in the settings list.
        for(ColumnMapping columnMapping :settings.getColumnMappings()){
            columnMappings.put(columnMapping.getOriginalName(),columnMapping.getNewName());
        }
        mapping = new Mapping(columnMappings);
    }

    public void transform(Map<String, Object> data) throws FieldTransformerException {

        if(mapping.getOriginalNames().size() > 0) {
            // Renamed values are gathered here and written only after every original key is
            // removed, so chained or swapped renames work: with A→B and B→C, {A:1, B:2} becomes
            // {B:1, C:2} whatever the iteration order.
            Map<String,Object> newValues = new HashMap<String, Object>();
            for(String originalName : mapping.getOriginalNames()) {
                if(data.containsKey(originalName)) {
                    String newName = mapping.getNewName(originalName);
                    newValues.put(newName, data.get(originalName));
                    data.remove(originalName);
                }
            }
            data.putAll(newValues);
        }
    }

    public ColumnMappingFieldTransformer clone() throws CloneNotSupportedException {
        return (ColumnMappingFieldTransformer) super.clone();
    }
}
