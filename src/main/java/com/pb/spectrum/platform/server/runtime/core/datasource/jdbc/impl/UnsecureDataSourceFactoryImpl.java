package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import com.g1.dcg.stage.DataSourceFactory;
import com.g1.dcg.stage.UnsecureDataSourceFactory;

/**
 * The data source factory CAR code uses outside a user's request (jobs, background work): it
 * hands every call to the platform data source factory without a signed-in user.
 */
public class UnsecureDataSourceFactoryImpl implements UnsecureDataSourceFactory {

    private final DataSourceFactory dataSourceFactory;

    public UnsecureDataSourceFactoryImpl(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public DataSource createDataSource(String dataSourceConnectionName, Map<String, Serializable> options) throws SQLException {
        return dataSourceFactory.createDataSource(dataSourceConnectionName, options);
    }

    @Override
    public Collection<String> listConnectionNames() {
        return dataSourceFactory.listConnectionNames();
    }

    @Override
    public Map<String, String> getConnectionOptions(String dataSourceConnectionName) {
        return dataSourceFactory.getConnectionOptions(dataSourceConnectionName);
    }
}
