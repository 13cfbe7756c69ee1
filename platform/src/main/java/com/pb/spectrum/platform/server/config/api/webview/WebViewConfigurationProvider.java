package com.pb.spectrum.platform.server.config.api.webview;

import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;

import java.util.Collection;
import java.util.Set;

/**
 * The registered web views and the view resources of deployed archives (local and from remote
 * servers, told apart by location).
 */
public interface WebViewConfigurationProvider {

    void registerWebView(WebViewRegistration registration);

    void unregisterWebView(String name);

    /** The registered views, grouped by product. */
    Collection<ProductGroupView> getProductViews();

    /** The view of a service, or null if the service has none. */
    ServiceViewRegistration getServiceView(String serviceName)
            throws ServiceNotFoundConfigurationException, WebViewConfigurationException;

    void registerCarViewResources(Set<CarViewResource> resources);

    Set<CarViewResource> listCarViewResources();

    /** The resource at a path "product/path", or null. */
    CarViewResource readResource(String path);

    void unregisterCarViewResourcesByProduct(String productName);

    void unregisterCarViewResourcesByLocation(String location);
}
