/*
 * Builds column-renaming transformers from dataflow definitions. Each call unmarshalls the
 * definition's settings into ColumnMappingFieldTransformerSettings and hands them to a new
 * ColumnMappingFieldTransformer, so every transformer gets its own rename table.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.mapping;

import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerSettingsUnmarshaller;

import java.io.Serializable;
import java.util.Map;

public class ColumnMappingFieldTransformerFactory implements FieldTransformerFactory{

    /**
     * One unmarshaller, created with the factory, is reused for every createFieldTransformer call.
     */
    private FieldTransformerSettingsUnmarshaller<ColumnMappingFieldTransformerSettings> unmarshaller;

    public ColumnMappingFieldTransformerFactory() {
        this.unmarshaller = new FieldTransformerSettingsUnmarshaller<ColumnMappingFieldTransformerSettings>();
    }

    public FieldTransformer createFieldTransformer(FieldTransformerDefinition definition, Map<String, Serializable> systemOptions) throws FieldTransformerException {

        // The systemOptions argument is not consulted; only the definition's settings shape the
        // transformer.
        ColumnMappingFieldTransformerSettings settings = unmarshaller.unmarshall(definition.getSettings(), ColumnMappingFieldTransformerSettings.class);
        return new ColumnMappingFieldTransformer(settings);
    }
}
