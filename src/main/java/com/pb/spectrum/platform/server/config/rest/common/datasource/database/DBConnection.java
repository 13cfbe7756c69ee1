/*
 * Read-only view of a JDBC connection for the data source REST service: id, name, driver and
 * connection options. The no-argument constructor leaves every field null except the options,
 * which start as an empty list.
 */
package com.pb.spectrum.platform.server.config.rest.common.datasource.database;

import com.pb.spectrum.platform.server.config.rest.managers.datasource.DatasourceConfigurationJAXRSService;

import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC connection as the data source views show it: its driver and connection options.
 */
public class DBConnection {

    private String id;
    private String name;
    private String driverName;
    private List<DatasourceConfigurationJAXRSService.ConnectionOption> options = new ArrayList<>();

    public DBConnection() {
    }

    public DBConnection(String id, String name, String driverName, List<DatasourceConfigurationJAXRSService.ConnectionOption> options) {
        this.id = id;
        this.name = name;
        this.driverName = driverName;
        // The given list itself is stored, so it may be null, and the caller's later changes to it
        // show through getOptions.
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDriverName() {
        return driverName;
    }

    public List<DatasourceConfigurationJAXRSService.ConnectionOption> getOptions() {
        return options;
    }
}
