package com.pb.spectrum.platform.server.config.rest.managers.service;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RestfulServiceData")
public class RestfulServiceData {
    // XML-based storage for the list of results/data for the service.
    private List<Map<String, Object>> dataMaps;

    // Will be set if the operation had failures while processing.
    private String error;

    public RestfulServiceData() {
    }

    public RestfulServiceData(List<Map<String, Object>> list) {
        this.dataMaps = list;
    }

    @XmlElementWrapper
    @XmlElement(name = "dataMap")
    public List<Map<String, Object>> getDataMaps() {
        return dataMaps;
    }

    public void setDataMaps(List<Map<String, Object>> dataMaps) {
        this.dataMaps = dataMaps;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
