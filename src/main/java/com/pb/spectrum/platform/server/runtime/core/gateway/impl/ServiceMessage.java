package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.g1.dcg.message.Message;
import com.g1.dcg.stage.DataMap;

/**
 * A service call as the message protocol carries it: context values (service.name, account,
 * routing path, error ...), the service's option values and its data rows.
 */
public class ServiceMessage implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> context = new LinkedHashMap<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<DataMap> rows = new ArrayList<>();

    @Override
    public String getContext(String key) {
        return context.get(key);
    }

    @Override
    public String getContext(String key, String defaultValue) {
        String value = context.get(key);
        return value != null ? value : defaultValue;
    }

    /** Sets a context value; null removes it. */
    @Override
    public void putContext(String key, String value) {
        if (value == null) {
            context.remove(key);
        } else {
            context.put(key, value);
        }
    }

    public Map<String, String> getContextMap() {
        return context;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public List<DataMap> getRows() {
        return rows;
    }
}
