/*
 * Checked exception for web view lookups that fail, such as getServiceView. It carries a message
 * and an optional cause.
 */
package com.pb.spectrum.platform.server.config.api.webview;

public class WebViewConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebViewConfigurationException(String message) {
        super(message);
    }

    public WebViewConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
