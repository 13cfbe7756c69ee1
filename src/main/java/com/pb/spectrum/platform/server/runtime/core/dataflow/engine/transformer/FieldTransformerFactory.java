/*
 * Builds a field transformer from its definition; an implementation may add entries to
 * systemOptions, as the converter factory does with a pattern.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;

import java.io.Serializable;
import java.util.Map;

public interface FieldTransformerFactory {
    FieldTransformer createFieldTransformer(FieldTransformerDefinition definition, Map<String, Serializable> systemOptions) throws FieldTransformerException;
}
