package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.util.HashMap;
import java.util.Map;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionFactory;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

/**
 * The factory of the JDBC resource connection type: the property DRIVER names a configured JDBC
 * driver and the other properties are the values of that driver's parameters. The connection is
 * opened through JdbcDataSourceFactory, as the JDBC runtime opens its connections.
 */
public class JdbcResourceConnectionFactory implements ResourceConnectionFactory {

    public static final String DRIVER = "driver";

    @Override
    public AutoCloseable createConnection(Map<String, String> properties) throws Exception {
        DataSourceDriver driver = new DataSourceDriver();
        driver.setName(properties.get(DRIVER));
        DataSourceConnection connection = new DataSourceConnection(null, "test", driver);
        Map<String, String> options = new HashMap<>(properties);
        options.remove(DRIVER);
        connection.setOptions(options);
        return JdbcDataSourceFactory.getConnection(connection);
    }
}
