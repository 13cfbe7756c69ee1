/*
 * Holds one named JDBC connection: its id, its name, the driver definition it uses, and a map from
 * option keys to string values. The options map starts empty, so addOption works on a new object
 * straight away. setOptions swaps in the given map itself, so later addOption calls write into the
 * caller's map.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A named JDBC connection: its driver and the values of the driver's parameters.
 */
public class DataSourceConnection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private DataSourceDriver dataSourceDriver;
    /**
     * Starts as an empty HashMap, so a new connection has no options rather than a null map.
     */
    private Map<String, String> options = new HashMap<>();

    public DataSourceConnection() {
    }

    public DataSourceConnection(String id, String name, DataSourceDriver dataSourceDriver) {
        this.id = id;
        this.name = name;
        this.dataSourceDriver = dataSourceDriver;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataSourceDriver getDataSourceDriver() {
        return dataSourceDriver;
    }

    public void setDataSourceDriver(DataSourceDriver dataSourceDriver) {
        this.dataSourceDriver = dataSourceDriver;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Replaces the map without copying it; passing null makes the next addOption throw
     * NullPointerException.
     */
    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    /** Sets one option, replacing any earlier value. */
    public void addOption(String key, String value) {
        options.put(key, value);
    }

    @Override
    public String toString() {
        // Prints the driver through its own toString, e.g. "Main [42] Drv (x.Driver)"; any null
        // field prints as "null".
        return name + " [" + id + "] " + dataSourceDriver;
    }
}
