/*
 * Reports data type failures as a SpectrumException; its three constructors take a message, a
 * message with a cause, or only a cause, and pass each unchanged to the superclass.
 */
package com.pb.spectrum.platform.server.runtime.api.type;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * A data type could not be registered, found or loaded.
 */
public class TypeRuntimeException extends SpectrumException {

    /**
     * Fixed so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public TypeRuntimeException(String message) {
        super(message);
    }

    public TypeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypeRuntimeException(Throwable cause) {
        super(cause);
    }
}
