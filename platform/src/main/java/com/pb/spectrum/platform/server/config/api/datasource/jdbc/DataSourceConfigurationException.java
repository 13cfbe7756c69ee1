package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

/**
 * The JDBC data source configuration could not be read or changed.
 */
public class DataSourceConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceConfigurationException(String message) {
        super(message);
    }

    public DataSourceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceConfigurationException(Throwable cause) {
        super(cause);
    }
}
