package com.pb.spectrum.platform.server.config.rest.managers.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to run a service: option values for this run, the input records (field name to
 * value) and, optionally, the id of the remote server that should run it.
 */
public class ProductServiceExecutionData {

    private Map<String, String> options = new HashMap<String, String>();
    private List<Map<String, Object>> inputData = new ArrayList<Map<String, Object>>();
    private String remoteServerId;

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public List<Map<String, Object>> getInputData() {
        return inputData;
    }

    public void setInputData(List<Map<String, Object>> inputData) {
        this.inputData = inputData;
    }

    public String getRemoteServerId() {
        return remoteServerId;
    }

    public void setRemoteServerId(String remoteServerId) {
        this.remoteServerId = remoteServerId;
    }
}
