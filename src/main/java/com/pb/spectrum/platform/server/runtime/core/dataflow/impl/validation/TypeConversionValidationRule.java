/*
 * Checks that every converter field transformer on the dataflow's channels maps between types for
 * which a converter exists. Each transformer named converter has its settings unmarshalled into
 * from and to type names. The TypeManager resolves those names to classes, and the
 * TypeConverterFactory tests whether one class can be converted to the other. Other transformers
 * are ignored.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.validation;

import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.g1.dcg.stage.type.TypeManager;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerSettingsUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.converter.ConverterFieldTransformerSettings;

/**
 * Type conversion validation rule
 */
public class TypeConversionValidationRule implements ValidationRule {
    private static final String CONVERTER = "converter";
    /**
     * One unmarshaller instance is reused for every transformer this rule validates.
     */
    private FieldTransformerSettingsUnmarshaller<ConverterFieldTransformerSettings> unmarshaller =
            new FieldTransformerSettingsUnmarshaller<>();
    private TypeManager typeManager;
    private TypeConverterFactory typeConverterFactory;

    public TypeConversionValidationRule(TypeManager typeManager, TypeConverterFactory typeConverterFactory) {
        this.typeManager = typeManager;
        this.typeConverterFactory = typeConverterFactory;
    }

    @Override
    public ValidationResults validate(Object obj) {
        assert obj instanceof DataflowVersionDefinition;

        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        // Every channel and every transformer on it is visited, so one dataflow can yield several
        // conversion errors.
        for (DataflowChannelDefinition dataflowChannelDefinition : dataflow.getChannels()) {
            for(FieldTransformerDefinition transformerDefinition : dataflowChannelDefinition.getFieldTransformers()) {
                String name = transformerDefinition.getName();
                // Matching is by exact, case-sensitive transformer name.
                if(name.equals(CONVERTER)) {
                    try {
                        ConverterFieldTransformerSettings transformerSettings =
                                unmarshaller.unmarshall(transformerDefinition.getSettings(), ConverterFieldTransformerSettings.class);
                        String fromType = transformerSettings.getFromType();
                        Class<?> fromTypeClass = typeManager.getTypeClass(fromType);
                        String toType = transformerSettings.getToType();
                        Class<?> toTypeClass = typeManager.getTypeClass(toType);
                        // When the factory reports no conversion between the two resolved classes,
                        // a Dataflow error naming both type strings is added and checking moves on
                        // to the next transformer.
                        boolean canConvert = typeConverterFactory.canConvert(fromTypeClass, toTypeClass);
                        if(!canConvert) {
                            results.addError(ValidationErrorType.Dataflow, "", "Unable to find converter to convert from type [" +
                            fromType + "] to [" + toType + "]");
                        }
                    } catch (FieldTransformerException | TypeConverterException e) {
                        results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getMessage());
                    }
                }
            }
        }

        return results;
    }
}
