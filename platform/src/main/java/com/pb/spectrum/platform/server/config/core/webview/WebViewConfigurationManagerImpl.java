/*
 * Holds web view registrations by name and archive view files in insertion-ordered collections,
 * each method under the instance lock. getProductViews groups registrations by product in
 * first-seen order, getServiceView searches every registration's services, and readResource splits
 * a "product/path" string to find one file. Files leave by product or by archive location.
 */
package com.pb.spectrum.platform.server.config.core.webview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;

/**
 * The registered web views (by name) and the view files of deployed archives, kept in memory.
 * A file is read as "product/path", path being its place below the archive's views folder.
 */
public class WebViewConfigurationManagerImpl implements WebViewConfigurationProvider {

    private final Map<String, WebViewRegistration> views = new LinkedHashMap<String, WebViewRegistration>();
    private final Set<CarViewResource> resources = new LinkedHashSet<CarViewResource>();

    public synchronized void registerWebView(WebViewRegistration registration) {
        // Registering the same name again replaces the entry but keeps its first place in the
        // order.
        views.put(registration.getName(), registration);
    }

    public synchronized void unregisterWebView(String name) {
        views.remove(name);
    }

    public synchronized Collection<ProductGroupView> getProductViews() {
        // Rebuilt on every call from the current registrations; views with a null product name
        // share one group under the null key.
        Map<String, ProductGroupView> groups = new LinkedHashMap<String, ProductGroupView>();
        for (WebViewRegistration view : views.values()) {
            ProductGroupView group = groups.get(view.getProductName());
            if (group == null) {
                group = new ProductGroupView();
                group.setProductName(view.getProductName());
                groups.put(view.getProductName(), group);
            }
            group.getViews().add(view);
        }
        return new ArrayList<ProductGroupView>(groups.values());
    }

    public synchronized ServiceViewRegistration getServiceView(String serviceName) {
        for (WebViewRegistration view : views.values()) {
            for (ServiceViewRegistration service : view.getServices()) {
                // The first match in registration order wins; a null serviceName throws
                // NullPointerException when any service is registered.
                if (serviceName.equals(service.getServiceName())) {
                    return service;
                }
            }
        }
        return null;
    }

    public synchronized void registerCarViewResources(Set<CarViewResource> carViewResources) {
        if (carViewResources != null) {
            // a file registered again replaces the old one
            resources.removeAll(carViewResources);
            // addAll alone would keep the element already there, since a set never adds an equal
            // one; removing first lets the new instance win.
            resources.addAll(carViewResources);
        }
    }

    public synchronized Set<CarViewResource> listCarViewResources() {
        // A copy, so callers can iterate while registrations change.
        return new LinkedHashSet<CarViewResource>(resources);
    }

    public synchronized CarViewResource readResource(String path) {
        // For "sales/page/index.html", slash is 5, product "sales" and file "/page/index.html";
        // the slash stays on the file, so only stored paths starting with "/" can match. No slash,
        // or a leading one, gives null.
        int slash = path.indexOf('/');
        if (slash <= 0) {
            return null;
        }
        String product = path.substring(0, slash);
        String file = path.substring(slash);
        for (CarViewResource resource : resources) {
            if (product.equals(resource.getProductName()) && file.equals(resource.getPath())) {
                return resource;
            }
        }
        return null;
    }

    public synchronized void unregisterCarViewResourcesByProduct(String productName) {
        // Uses the argument's equals, so resources with a null product name are never removed
        // here.
        resources.removeIf(r -> productName.equals(r.getProductName()));
    }

    public synchronized void unregisterCarViewResourcesByLocation(String location) {
        resources.removeIf(r -> location.equals(r.getLocation()));
    }
}
