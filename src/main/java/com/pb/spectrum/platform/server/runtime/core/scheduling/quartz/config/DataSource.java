/*
 * Supplies a connection to the system's configuration database plus the settings that describe it:
 * user, password, driver class and URL. DriverDelegateConfiguratorImpl opens one connection
 * through getConnection to read the database product name and closes it afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.config;

import java.sql.Connection;

public interface DataSource {
    /**
     * Get a connection to the database that maintains information about this system and its configuration
     * @return a connection to the database that maintains information about this system and its configuration
     */
    Connection getConnection();

    /**
     * Get the user of the database
     * @return the user of the database
     */
    String getUser();

    /**
     * Get the password for the database
     * @return the password for the database
     */
    String getPassword();

    /**
     * Get the driver to use to connect to the database
     * @return the driver to use to connect to the database
     */
    String getDriver();

    /**
     * Get the URL for the database
     * @return the URL for the database
     */
    String getUrl();
}
