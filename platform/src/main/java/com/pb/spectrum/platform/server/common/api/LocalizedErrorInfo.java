/*
 * A serializable error payload for clients, made of a message, a bundle key for its localized
 * text, and the text's named parameters. The localized exceptions build one and expose it through
 * getLocalizedErrorInfo.
 */
package com.pb.spectrum.platform.server.common.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An error as clients receive it: the message, the key of its localized text and the
 * parameters the text takes.
 */
public class LocalizedErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private String errorBundleKey;
    /**
     * Starts as an empty map, so an instance built without params still returns a non-null map.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    public LocalizedErrorInfo() {
    }

    public LocalizedErrorInfo(String message) {
        this.message = message;
    }

    public LocalizedErrorInfo(String message, String errorBundleKey) {
        this.message = message;
        this.errorBundleKey = errorBundleKey;
    }

    public LocalizedErrorInfo(String message, String errorBundleKey, Map<String, Object> params) {
        this.message = message;
        this.errorBundleKey = errorBundleKey;
        // A null map keeps the empty default; otherwise the entries are copied, so later edits to
        // the caller's map do not show here.
        if (params != null) {
            this.params = new HashMap<String, Object>(params);
        }
    }

    /** The parameter map of the given key/value pairs. */
    public static Map<String, Object> params(KeyValue... keyValues) {
        // Later pairs overwrite earlier ones with the same key: params(new KeyValue("n", 1), new
        // KeyValue("n", 2)) gives {n=2}. A null array gives an empty map.
        Map<String, Object> params = new HashMap<String, Object>();
        if (keyValues != null) {
            for (KeyValue keyValue : keyValues) {
                params.put(keyValue.getKey(), keyValue.getValue());
            }
        }
        return params;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorBundleKey() {
        return errorBundleKey;
    }

    public void setErrorBundleKey(String errorBundleKey) {
        this.errorBundleKey = errorBundleKey;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Stores the given map itself, unlike the constructor, which copies it and ignores null.
        this.params = params;
    }
}
