package com.pb.spectrum.platform.server.config.api.webview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The web view of one service: the service, its label and the view resource that shows it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceViewRegistration {

    private String serviceName;
    private String label;
    private String path;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
