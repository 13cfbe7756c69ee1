package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimePublisher;

/**
 * Manager component for the data source framework, handling loading data sources based on definitions, and product
 * model. JDBC-specific version which extends the basename interface.
 */
public interface JdbcDataSourceRuntimeManager extends JdbcDataSourceRuntimeProvider, JdbcDataSourceRuntimePublisher
{}
