package com.pb.spectrum.platform.server.config.api.webview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The web views an archive brings (its webview.json): named after the archive, the product
 * they belong to, their label and entry resource, and the views of its services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebViewRegistration {

    private String name;
    private String productName;
    private String label;
    private String path;
    private List<ServiceViewRegistration> services = new ArrayList<ServiceViewRegistration>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public List<ServiceViewRegistration> getServices() {
        return services;
    }

    public void setServices(List<ServiceViewRegistration> services) {
        this.services = services;
    }
}
