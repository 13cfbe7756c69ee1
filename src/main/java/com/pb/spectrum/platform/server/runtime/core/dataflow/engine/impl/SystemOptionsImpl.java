/*
 * The system options a stage looks up on its context: the server's global options overlaid with
 * the dataflow's properties.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.platform.SystemOptions;

import java.io.Serializable;
import java.util.Map;

public class SystemOptionsImpl implements SystemOptions {

    private final Map<String, Serializable> options;

    public SystemOptionsImpl(Map<String, Serializable> options) {
        this.options = options;
    }

    @Override
    public Serializable getOption(String name) {
        return options != null ? options.get(name) : null;
    }
}
