/*
 * Reports which Quartz JDBC driver delegate class to use, and names the standard, SQL Server and
 * Oracle delegates that implementations choose among.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.config;

public interface DriverDelegateConfigurator {
    /**
     * The fallback choice in DriverDelegateConfiguratorImpl.
     */
    String STANDARD_DELEGATE = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
    String SQL_SERVER_DELEGATE = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
    String ORACLE_DELEGATE = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";

    /**
     * Get the fully qualified name of the driver delegate class quartz should use.
     * The driver delegate is JDBC driver specific code for use with Quartz.
     * @return the fully qualified name of the driver delegate class quartz should use.
     */
    String getDriverDelegateClass();
}
