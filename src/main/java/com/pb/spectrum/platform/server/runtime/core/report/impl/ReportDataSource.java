/*
 * Declares a data source that the report runtime can close, reporting failures as
 * DataSourceRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;

/**
 *
 * Datasource that can be closed.
 *
 */
public interface ReportDataSource {
    
    void close() throws DataSourceRuntimeException;
}
