/*
 * Contract for JDBC connection work: checking that a connection works, listing browsable items,
 * describing one entity's columns and giving the identifier quote string, each taking the
 * connection and able to throw DataSourceRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.util.Set;

import org.springframework.integration.annotation.Header;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;

/**
 * Tests, browses and describes JDBC connections.
 */
public interface JdbcDataSourceRuntimeProvider {

    boolean testConnection(DataSourceConnection dataSourceConnection) throws DataSourceRuntimeException;

    /** Items under path; access 0 browses for reading, any other value for writing. */
    Set<DataSourceItem> findDataSourceItems(DataSourceConnection connection, @Header("path") String path,
            @Header("filter") String filter, @Header("access") int access) throws DataSourceRuntimeException;

    /**
     * The path travels as a Spring Integration message header, while the unannotated connection is
     * the message payload.
     */
    DataSourceEntity getEntityMetadata(DataSourceConnection connection, @Header("path") String path) throws DataSourceRuntimeException;

    String getQuoteIdentifier(DataSourceConnection dataSourceConnection) throws DataSourceRuntimeException;
}
