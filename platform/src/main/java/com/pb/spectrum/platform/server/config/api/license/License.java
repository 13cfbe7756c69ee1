/*
 * Root of the licence tree; modules starts as an empty list, and setModules replaces the list
 * rather than copying it.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed licence: its modules.
 */
public class License {

    private List<Module> modules = new ArrayList<Module>();

    public List<Module> getModules() {
        return modules;
    }

    public void setModules(List<Module> modules) {
        this.modules = modules;
    }
}
