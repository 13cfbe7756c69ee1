/*
 * Describes one resource manager (module) of a product: its name, a display label and a singleton
 * flag. ProductResourceManagerRegistration files each instance under the value of getName.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;

/**
 * A resource manager (module) of a product: its name, display label and whether it holds a
 * single resource.
 */
public class ModuleRegistration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used as the map key when the module is added to a product registration, so it should be set
     * before addModule is called.
     */
    private String name;
    private String label;
    /**
     * ProductResourceManagerRegistrations.isSingleton reads this flag and answers false when the
     * module is not registered.
     */
    private boolean singleton;

    public ModuleRegistration() {
    }

    public ModuleRegistration(String name, String label, boolean singleton) {
        this.name = name;
        this.label = label;
        this.singleton = singleton;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }
}
