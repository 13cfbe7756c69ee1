/*
 * Mutable holder of one service call: a name, input rows as DataMaps, string options and
 * object-valued context. Rows, options and context start as empty collections; the setters replace
 * them wholesale, while setOption and setContext edit the current maps in place.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A request to a service: its name, input rows, option values and context values. */
public class ServiceRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceName;
    private List<DataMap> dataMaps = new ArrayList<DataMap>();
    private Map<String, String> options = new HashMap<String, String>();
    private Map<String, Object> context = new HashMap<String, Object>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    public void setDataMaps(List<DataMap> dataMaps) {
        this.dataMaps = dataMaps;
    }

    /** The names of the fields of the input rows, in order of first appearance. */
    public Set<String> getColumnNames() {
        // A LinkedHashSet keeps each name at its first occurrence: rows with keys a,b then b,c
        // give a, b, c; a null or empty row list gives an empty set.
        Set<String> names = new LinkedHashSet<String>();
        if (dataMaps != null) {
            for (DataMap row : dataMaps) {
                names.addAll(row.keySet());
            }
        }
        return names;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public String getContext(String name) {
        Object value = context.get(name);
        // The context map from getContext() may hold any object; non-null values come back here as
        // their toString text.
        return value == null ? null : value.toString();
    }

    public String getContext(String name, String defaultValue) {
        String value = getContext(name);
        return value == null ? defaultValue : value;
    }

    /** Sets a context value; null removes it. */
    public void setContext(String name, String value) {
        // Null removes the key rather than storing null, so getContext(name, default) then falls
        // back to the default.
        if (value == null) {
            context.remove(name);
        } else {
            context.put(name, value);
        }
    }
}
