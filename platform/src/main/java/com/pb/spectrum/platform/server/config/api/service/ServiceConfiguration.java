package com.pb.spectrum.platform.server.config.api.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored configuration of an exposed service: its name, the server that offers it and the
 * values of its options. The option values are the defaults every request of the service starts
 * from, so getOptionDefaults() and getAttributes() are the same live map.
 */
public class ServiceConfiguration {

    public static final Comparator<ServiceConfiguration> nameComparator = new Comparator<ServiceConfiguration>() {
        public int compare(ServiceConfiguration a, ServiceConfiguration b) {
            return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
        }
    };

    private String name;
    private String serverId;
    private Map<String, String> attributes = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /** The option values of the service, by option name (live and mutable). */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes == null ? new HashMap<String, String>() : attributes;
    }

    /** The option values requests of this service default to: the attributes. */
    @JsonIgnore
    public Map<String, String> getOptionDefaults() {
        return attributes;
    }
}
