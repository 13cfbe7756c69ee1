package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import org.springframework.integration.annotation.Header;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;

/**
 * Tells the JDBC runtime about configuration changes.
 */
public interface JdbcDataSourceRuntimePublisher {

    /** Drops the pooled data source of a changed or deleted connection. */
    void removeConnection(DataSourceConnection dataSourceConnection) throws DataSourceRuntimeException;

    void publishDriver(DataSourceDriver driver);

    void unpublishDriver(@Header("classname") String classname, String name) throws DataSourceRuntimeException;
}
