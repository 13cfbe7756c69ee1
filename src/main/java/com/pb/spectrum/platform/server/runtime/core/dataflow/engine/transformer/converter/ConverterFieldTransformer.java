/*
 * Converts one named field of a record map in place using a TypeConverter. A FailDataMapException
 * marks the record as failed with status "F", a code and a description, but only when no Status is
 * set yet, so the first failure's message is kept. Any other TypeConverterException aborts with a
 * FieldTransformerException. fromType and toType are used only in messages.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.converter;

import com.g1.dcg.stage.type.FailDataMapException;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;

import java.io.Serializable;
import java.util.Map;

public class ConverterFieldTransformer implements FieldTransformer {

    private final static String FIELD_CONVERSION_FAILED = "FieldConversionFailed";

    private String fieldName;
    private String fromType;
    private String toType;
    private TypeConverter converter;

    public ConverterFieldTransformer(String fieldName, String fromType, String toType, TypeConverter converter) {
        this.fieldName = fieldName;
        this.fromType = fromType;
        this.toType = toType;
        this.converter = converter;
    }

    @Override
    public void transform(Map<String, Object> data) throws FieldTransformerException {

        Object value = data.get(fieldName);

        try {
            // A missing field reads as null and is passed to the converter as is; a value that
            // isn't Serializable fails here with a ClassCastException.
            Object convertedValue = converter.convert((Serializable)value);
            data.put(fieldName, convertedValue);
        } catch (FailDataMapException e) {

            String status = (String)data.get("Status");
            // An existing Status, even one that isn't "F", keeps its code and description, and the
            // field keeps its unconverted value.
            if (null == status) {

                data.put("Status", "F");
                data.put("Status.Code", FIELD_CONVERSION_FAILED);
                data.put("Status.Description", "Unable to convert field ["
                        + fieldName
                        + "] from type ["
                        + fromType
                        + "] to type ["
                        + toType
                        + "]: "
                        + e.getMessage());
            }
        } catch (TypeConverterException e) {
            throw new FieldTransformerException("Unable to convert field ["
                    + fieldName
                    + "] from type ["
                    + fromType
                    + "] to type ["
                    + toType
                    + "]: "
                    + e.getMessage(),
                    e);
        }
    }

    public ConverterFieldTransformer clone() throws CloneNotSupportedException {
        ConverterFieldTransformer transformer = (ConverterFieldTransformer) super.clone();
        // The converter is cloned so copies don't share converter state; the name and type strings
        // are shared as they are.
        transformer.converter = (TypeConverter) converter.clone();
        return transformer;
    }
}
