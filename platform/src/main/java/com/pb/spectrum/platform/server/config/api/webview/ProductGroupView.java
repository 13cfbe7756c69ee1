/*
 * Groups the web view registrations of one product under its name. The list starts empty and is
 * handed out and replaced as is, without copying.
 */
package com.pb.spectrum.platform.server.config.api.webview;

import java.util.ArrayList;
import java.util.List;

/**
 * The web views registered for one product.
 */
public class ProductGroupView {

    private String productName;
    /**
     * getViews returns this list, so callers can add views through it.
     */
    private List<WebViewRegistration> views = new ArrayList<WebViewRegistration>();

    public ProductGroupView() {
    }

    public ProductGroupView(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public List<WebViewRegistration> getViews() {
        return views;
    }

    public void setViews(List<WebViewRegistration> views) {
        this.views = views;
    }
}
