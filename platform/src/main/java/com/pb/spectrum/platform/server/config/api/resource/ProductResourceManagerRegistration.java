/*
 * Groups the resource managers (modules) of one product under the product's name and label.
 * Modules are kept in a map keyed by module name. Adding a module with a name that is already
 * present replaces the earlier module.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resource managers (modules) of one product, by module name.
 */
public class ProductResourceManagerRegistration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String product;
    private String label;
    /**
     * LinkedHashMap lists modules in the order their names were first added.
     */
    private Map<String, ModuleRegistration> modules = new LinkedHashMap<>();

    public ProductResourceManagerRegistration() {
    }

    public ProductResourceManagerRegistration(String product, String label) {
        this.product = product;
        this.label = label;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Map<String, ModuleRegistration> getModules() {
        return modules;
    }

    /**
     * Stores the caller's map itself, so later addModule calls write into that map. Passing null
     * makes addModule throw.
     */
    public void setModules(Map<String, ModuleRegistration> modules) {
        this.modules = modules;
    }

    /** Adds or replaces the module of that name. */
    public void addModule(ModuleRegistration module) {
        // Putting an existing name replaces the value but keeps the name's original position. A
        // module whose name is null is filed under the null key.
        modules.put(module.getName(), module);
    }
}
