package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All registered resource managers, by product.
 */
public class ProductResourceManagerRegistrations implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, ProductResourceManagerRegistration> productResourceManagerRegistrations = new LinkedHashMap<>();

    /** The registrations (the REST service lists them). */
    public Collection<ProductResourceManagerRegistration> getProductResourceManagerRegistrations() {
        return productResourceManagerRegistrations.values();
    }

    public void setProductResourceManagerRegistrations(Map<String, ProductResourceManagerRegistration> registrations) {
        this.productResourceManagerRegistrations = registrations;
    }

    public boolean isSingleton(String product, String module) {
        ModuleRegistration m = getModule(product, module);
        return m != null && m.isSingleton();
    }

    /** The product's label, or the product name if it is not registered. */
    public String getProductLabel(String product) {
        ProductResourceManagerRegistration p = productResourceManagerRegistrations.get(product);
        return p != null && p.getLabel() != null ? p.getLabel() : product;
    }

    /** The module's label, or the module name if it is not registered. */
    public String getModuleLabel(String product, String module) {
        ModuleRegistration m = getModule(product, module);
        return m != null && m.getLabel() != null ? m.getLabel() : module;
    }

    private ModuleRegistration getModule(String product, String module) {
        ProductResourceManagerRegistration p = productResourceManagerRegistrations.get(product);
        return p != null ? p.getModules().get(module) : null;
    }
}
