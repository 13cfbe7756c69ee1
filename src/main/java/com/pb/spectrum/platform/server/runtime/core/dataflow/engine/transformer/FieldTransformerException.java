/*
 * Failure raised while building or applying field transformers; it wraps JAXB, parser and
 * type-conversion errors, and it also reports a missing factory or converter.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import com.pb.spectrum.platform.server.common.api.SpectrumApplicationException;

public class FieldTransformerException extends SpectrumApplicationException {
    public FieldTransformerException(String message, Throwable cause) {
        super(message, cause);
    }

    public FieldTransformerException(String message) {
        super(message);
    }

    public FieldTransformerException(Throwable cause) {
        super(cause);
    }
}
