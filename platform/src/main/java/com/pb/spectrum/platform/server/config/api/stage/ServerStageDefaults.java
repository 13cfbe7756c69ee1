/*
 * Holds the default option values of a stage (service) on one server. The server is fixed at
 * construction, while the option values can be replaced.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

/**
 * The option values a stage (service) has by default on one server.
 */
public class ServerStageDefaults implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Has no setter, so it is set only by the one-argument constructor and stays null on the
     * no-argument one.
     */
    private ServerDefinition server;
    private Map<String, String> optionValues = new HashMap<String, String>();

    public ServerStageDefaults() {
    }

    public ServerStageDefaults(ServerDefinition server) {
        this.server = server;
    }

    public ServerDefinition getServer() {
        return server;
    }

    /**
     * Returns the live map, so puts through it change these defaults directly.
     */
    public Map<String, String> getOptionValues() {
        return optionValues;
    }

    public void setOptionValues(Map<String, String> optionValues) {
        // Copies the given map, so later changes by the caller do not reach here. Null becomes an
        // empty map, so getOptionValues never returns null.
        this.optionValues = optionValues != null ? new HashMap<String, String>(optionValues)
                : new HashMap<String, String>();
    }
}
