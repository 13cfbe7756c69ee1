/*
 * Routes a field transformer definition to the factory registered under its name and returns what
 * that factory builds. setFieldTransformerFactories replaces the whole name map, and stop empties
 * it, after which every lookup fails.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CollectionFieldTransformerFactory implements FieldTransformerFactory{

    private Map<String, FieldTransformerFactory> factories = new HashMap<String, FieldTransformerFactory>();

    public void stop() {
        factories.clear();
    }

    public void setFieldTransformerFactories(Map<String, FieldTransformerFactory> factories) {
        // The map passed in is kept as is, so stop also clears the caller's map.
        this.factories = factories;
    }

    @Override
    public FieldTransformer createFieldTransformer(FieldTransformerDefinition definition, Map<String, Serializable> systemOptions)
            throws FieldTransformerException {
        if (definition == null) {
            throw new IllegalArgumentException("FieldTransformerDefinition cannot be null");
        }
        // Lookup is by exact name; an unknown name raises a FieldTransformerException instead of
        // returning null.
        FieldTransformerFactory factory = factories.get(definition.getName());
        if (factory != null) {
            return factory.createFieldTransformer(definition, systemOptions);
        } else {
            throw new FieldTransformerException("Unable to locate field transformer for field transformer definition: " + definition);
        }
    }

}
