/*
 * Builds a ConverterFieldTransformer from a definition whose settings XML names a field, the
 * source and target type names, and converter options. The type names are turned into classes
 * through the TypeRuntimeManager. An optional pattern is passed on through systemOptions, and the
 * TypeConverterFactory chooses the converter. Both setters must be called before
 * createFieldTransformer. A missing converter, or any TypeConverterException, is reported as a
 * FieldTransformerException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.converter;

import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerSettingsUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.Serializable;
import java.util.Map;

public class ConverterFieldTransformerFactory implements FieldTransformerFactory {

    private TypeRuntimeManager typeRuntimeManager;
    private TypeConverterFactory typeConverterFactory;
    /**
     * One unmarshaller serves all calls; it has no fields, so it carries no state between calls.
     */
    private FieldTransformerSettingsUnmarshaller<ConverterFieldTransformerSettings> unmarshaller =
            new FieldTransformerSettingsUnmarshaller<ConverterFieldTransformerSettings>();

    public void setTypeRuntimeManager(TypeRuntimeManager runtimeManager) {
        typeRuntimeManager = runtimeManager;
    }

    public void setTypeConverterFactory(TypeConverterFactory typeConverterFactory) {
        this.typeConverterFactory = typeConverterFactory;
    }

    @Override
    public FieldTransformer createFieldTransformer(FieldTransformerDefinition definition, Map<String, Serializable> systemOptions)
            throws FieldTransformerException {

        try {

            ConverterFieldTransformerSettings settings =
                    unmarshaller.unmarshall(definition.getSettings(), ConverterFieldTransformerSettings.class);

            Class fromType = typeRuntimeManager.getTypeClass(settings.getFromType());
            Class toType = typeRuntimeManager.getTypeClass(settings.getToType());

            // The pattern is stored under a key built from the target type name, so a target type
            // "date" gives "type_converter.date.pattern". The entry is written into the caller's
            // map and stays there for anyone else using the same options.
            if (null != settings.getPattern()) {
                systemOptions.put("type_converter." + settings.getToType() + ".pattern", settings.getPattern());
            }

            TypeConverter converter = typeConverterFactory.create(
                    fromType,
                    toType,
                    settings.getAction(),
                    settings.getLocale(),
                    settings.getDefaultValue(),
                    systemOptions);
            if (converter == null) {
                throw new FieldTransformerException("Unable to find converter to convert type [" + fromType + "] to [" + toType + "]");
            }

            // The type names, not the resolved classes, are passed on for use in failure messages.
            return new ConverterFieldTransformer(settings.getFieldName(), settings.getFromType(), settings.getToType(), converter);
        } catch (TypeConverterException e) {
            throw new FieldTransformerException(e);
        }
    }
}
