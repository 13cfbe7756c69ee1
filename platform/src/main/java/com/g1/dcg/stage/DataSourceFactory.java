package com.g1.dcg.stage;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Opens the JDBC connections configured on the server, by connection name.
 */
public interface DataSourceFactory {

    DataSource createDataSource(String dataSourceConnectionName, Map<String, Serializable> options)
            throws SQLException;

    Collection<String> listConnectionNames();

    Map<String, String> getConnectionOptions(String dataSourceConnectionName);
}
