package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.util.Collection;

/**
 * Stores the JDBC drivers and connections.
 */
public interface JdbcDataSourceConfigurationProvider {

    /** The connection of that name, or null. */
    DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException;

    Collection<DataSourceConnection> listConnections();

    /** The driver of that name, or null. */
    DataSourceDriver getDriverByName(String name) throws DataSourceConfigurationException;

    /** Adds a read-only driver that a CAR deploys. */
    void deployDriver(DataSourceDriver driver);

    /** Removes a driver that a CAR deployed. */
    void undeployDriver(String name);

    /** Stores a driver a user published. */
    void publishDriver(DataSourceDriver driver);

    /** Largest number of items a browse returns. */
    int getMaxItems();
}
