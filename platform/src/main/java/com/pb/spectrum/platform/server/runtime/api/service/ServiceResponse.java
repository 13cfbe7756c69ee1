/*
 * Mutable result of one service call: output rows, an error string, and string-valued context, all
 * reachable and changeable through the getters.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A service's answer: its output rows, or the error that stopped it, and context values. */
public class ServiceResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceName;
    private List<DataMap> dataMaps = new ArrayList<DataMap>();
    private String error;
    /**
     * String-valued, unlike ServiceRequest's object-valued context.
     */
    private Map<String, String> context = new HashMap<String, String>();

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

    public void addDataMap(DataMap dataMap) {
        // Appends to whatever list is current, including one handed to setDataMaps.
        dataMaps.add(dataMap);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public void setContext(String name, String value) {
        // A null value removes the key, so this setter never stores null in the context.
        if (value == null) {
            context.remove(name);
        } else {
            context.put(name, value);
        }
    }
}
