/*
 * Checked exception declared by the JDBC browsing and publishing interfaces, so callers must catch
 * or declare it; its three constructors only pass message and cause to Exception.
 */
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

/**
 * A data source could not be reached or browsed.
 */
public class DataSourceRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceRuntimeException(String message) {
        super(message);
    }

    public DataSourceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceRuntimeException(Throwable cause) {
        super(cause);
    }
}
