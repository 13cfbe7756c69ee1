package com.pb.spectrum.api.persistence.graph;

import java.util.Map;

/**
 * A vertex or edge of the metadata graph, with its named properties.
 */
public interface Element {

    Object getProperty(String name);

    void setProperty(String name, Object value);

    Map<String, Object> getProperties();

    /** Adds the properties, replacing those of the same names. */
    void setProperties(Map<String, Object> properties);
}
