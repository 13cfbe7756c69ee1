/*
 * Contract for a step that changes a record map in place; clone is public so that chains can copy
 * each step.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import java.util.Map;

public interface FieldTransformer extends Cloneable {
    void transform(Map<String, Object> data) throws FieldTransformerException;
    Object clone() throws CloneNotSupportedException;
}
