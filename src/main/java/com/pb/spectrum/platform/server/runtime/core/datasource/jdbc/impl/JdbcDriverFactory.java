/*
 * Resolves the java.sql.Driver for a connection URL in one of two ways, depending on whether a
 * class loader is given. With no loader it loads the class by name and asks DriverManager for a
 * driver that accepts the URL. With a loader it takes an instance from the JdbcDriverCache given
 * to the constructor and checks that this driver accepts the URL.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A simple JDBC Driver factory
 * 
 */
public class JdbcDriverFactory {

	/**
	 * The driver cache
	 */
	private JdbcDriverCache driverCache;
	
	/**
	 * The cache is used only when getDriver receives a class loader.
	 */
	public JdbcDriverFactory(JdbcDriverCache cache) {
		this.driverCache = cache;
	}
	
	/**
	 * This method is based on DriverManager#getDriver(String). 
	 * It provides a caching mechanism because this framework uses 
	 * custom class loaders which fail on DriverManager
	 * 
	 * Return a driver that can be used with the connection URL. If the classloader
	 * passed in, is null, then it calls Class.forName() and search for a driver
	 * using the connection URL. If the classloader is not null, then it creates
	 * instances of the driver and searches in the cache for the one that
	 * accepts the connection URL.
	 * 
	 * @param connectionUrl
	 * @param name
	 * @param driverClassname
	 * @param cl
	 *            classloader
	 * @return the Driver
	 * @throws SQLException
	 */
	public Driver getDriver(String connectionUrl, String name, String driverClassname, ClassLoader cl) throws SQLException {
		if (connectionUrl == null) {
			throw new IllegalArgumentException("Cannot load driver with null connection URL");
		}

		if (driverClassname == null) {
		    throw new IllegalArgumentException("Cannot load driver with null driver classname");
		}
		
		try {
			Driver driver = null;

			// if there is no classloader, probably the driver is not
			// JDBC compliant (JDBC spec indicates that drivers should
			// register themselves by using Class.forName). Call Class.forName,
			// and use DriverManager to figure out the driver to use.
			if (cl == null) {
				// Class.forName runs the class's static initializer, where compliant drivers
				// register with DriverManager, which then returns whichever registered driver
				// accepts the URL, not necessarily this class.
				Class.forName(driverClassname);
				driver = DriverManager.getDriver(connectionUrl);
			}
			
			// otherwise we have a classloader and the driver is JDBC compliant.
			// use our cache to find the driver instance and we'll
			// let the Driver figure out if the connection URL is valid
			else {
				// Name and class name together form the cache key; a driver that rejects the URL
				// leads to SQLException but stays cached.
				driver = driverCache.getDriver(name, driverClassname, cl);
				if (!driver.acceptsURL(connectionUrl)) {
					throw new SQLException("Invalid connection url ["+ connectionUrl +"] for driver");
				}
			}
			return driver;
		} 
		catch (SQLException e) {
			// SQLException and RuntimeException pass through, and checked exceptions such as
			// ClassNotFoundException from Class.forName are wrapped in RuntimeException.
			throw e;
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
