/*
 * Unchecked exception that can carry a message key plus parameters, keeping its own copy of the
 * parameters apart from the text.
 */
package com.pb.spectrum.platform.server.runtime.api.resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A product resource failure; message-key form carries the key and its parameters. */
public class ProductResourceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Stays this immutable empty map unless the key constructor receives non-null params, so
     * getParams never returns null.
     */
    private Map<String, Object> params = Collections.emptyMap();

    public ProductResourceRuntimeException(String messageKey, Map<String, Object> params) {
        // Key missing with params {name=a} gives the message "missing {name=a}"; null params give
        // just the key.
        super(messageKey + (params == null ? "" : " " + params));
        if (params != null) {
            this.params = new HashMap<String, Object>(params);
        }
    }

    public ProductResourceRuntimeException(String message) {
        super(message);
    }

    public ProductResourceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductResourceRuntimeException(Throwable cause) {
        super(cause);
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
