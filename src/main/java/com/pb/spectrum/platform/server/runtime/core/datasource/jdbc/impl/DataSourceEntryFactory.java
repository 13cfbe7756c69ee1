/*
 * Builds pooled JDBC data sources on demand for an ehcache cache, which calls createEntry with a
 * DataSourceCacheEntryKey when it has no entry for that key. The key's identity is a string built
 * from the connection id, name and sorted option values, so equal configurations share one data
 * source. Building an entry turns the driver's template and the connection options into a URL and
 * connection properties, gets a Driver from a JdbcDriverFactory backed by the driver cache, and
 * wraps it in a PoolingCloseableDataSource. setDriverCache must run before any entry is created.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;

import java.net.MalformedURLException;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.dbcp.DriverConnectionFactory;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for inserting new data source based on a data source key.
 * 
 */
public class DataSourceEntryFactory implements CacheEntryFactory
{
    private static final Log log = LogFactory.getLog(DataSourceEntryFactory.class);

    private JdbcDriverFactory driverFactory;

    /**
     * Sets the driver cache.
     * 
     * @param cache The driver cache reference to pass on to our driver factory.
     */
    public void setDriverCache(JdbcDriverCache cache)
    {
        // driverFactory is assigned only here, so calling createEntry before this throws
        // NullPointerException. Calling this again replaces the factory.
        driverFactory = new JdbcDriverFactory(cache);
    }

    /**
     * Creates a new data source based on the key.
     * 
     * @param key The key object is expected to be a instance of DataSourceCacheEntryKey and will be used to create
     *            the new item in the cache.
     */
    public Object createEntry(Object key) throws Exception
    {
        // Any other key type raises ClassCastException. Only the key's connection is used to build
        // the entry, not its string id.
        DataSourceCacheEntryKey cacheKey = (DataSourceCacheEntryKey) key;

        // add this data source to the manager
        return createDataSource(cacheKey.getDsConnection());
    }

    /**
     * The URL is filled in from the driver's template and the raw options. The properties use the
     * same options, first converted against the driver's declared parameters. The driver is looked
     * up by URL, driver name, class name and the driver definition's class loader.
     */
    private Object createDataSource(DataSourceConnection dsConnection) throws MalformedURLException, SQLException,
            DataSourceRuntimeException
    {
        // perform checks to ensure this isn't null
        if (dsConnection == null)
        {
            // The key constructor already dereferences its connection, so a key built through it
            // never reaches here with null.
            throw new IllegalArgumentException("dataSourceConnection cannot be null");
        }

        // get the data source driver
        DataSourceDriver dsDriver = dsConnection.getDataSourceDriver();

        // check the data source before using it
        if (dsDriver == null)
        {
            // A connection without a driver has no template, class name or parameters, so it fails
            // here with its id and name in the message.
            throw new DataSourceRuntimeException("Unable to load datasource info with null driver ["
                    + dsConnection.getId() + ":" + dsConnection.getName() + "]");
        }

        // Get the driver class name for this data source
        String driverClassName = dsDriver.getJdbcDriverClassName();
        if (log.isTraceEnabled())
        {
            log.trace("driverClassName=" + driverClassName);
        }

        // Get the driver connection string template for this data source
        String connectionStringTemplate = dsDriver.getConnectionStringTemplate();
        if (log.isTraceEnabled())
        {
            log.trace("connectionStringTemplate=" + connectionStringTemplate);
        }

        // Get the specified options for this data source.
        Map<String, String> options = dsConnection.getOptions();
        if (log.isTraceEnabled())
        {
            log.trace("options=" + ArrayUtils.toString(dsConnection.getOptions()));
        }

        // Build the url for this data source
        String url = JdbcDataSourceFactory.buildUrl(connectionStringTemplate,
                JdbcDataSourceFactory.convertOptions(dsDriver.getParameters(), options));
        if (log.isTraceEnabled())
        {
            log.trace("url=" + url);
        }

        // convert the options against the driver parameters before building the connection properties
        List<DataSourceDriverParameter> parameters = dsDriver.getParameters();
        // Like the URL, the properties are built from options that convertOptions has first
        // matched against the driver's parameter list.
        Properties connectionProperties = JdbcDataSourceFactory.buildConnectionProperties(connectionStringTemplate, 
                JdbcDataSourceFactory.convertOptions(parameters, options));
        if (log.isTraceEnabled())
        {
            log.trace("connectionProperties=" + connectionProperties);
        }

        // get the driver from the driver factory
        Driver driver = driverFactory.getDriver(url, dsDriver.getName(), driverClassName, dsDriver.getClassLoader());

        // create the data source
        PoolingCloseableDataSource dataSource;
        // The commons-dbcp DriverConnectionFactory opens each physical connection by calling the
        // driver with this URL and these properties. That factory is what the
        // PoolingCloseableDataSource is built on.
        dataSource = new PoolingCloseableDataSource(new DriverConnectionFactory(driver, // driver from the driver factory
                url, // the url for the registered driver
                connectionProperties)); // properties for the registered driver

        // return the new entry
        return dataSource;
    }

    /**
     * Internal data source key class to be used as the key for the items that are held in the cache.
     */
    public static class DataSourceCacheEntryKey
    {
        /**
         * key is computed once in the constructor and is the only basis for equals and hashCode.
         * dsConnection is kept only so that createEntry can build the data source.
         */
        private String key = null;
        private DataSourceConnection dsConnection;

        /**
         * Constructor used to create a key for this object for use in the cache
         */
        public DataSourceCacheEntryKey(DataSourceConnection connect)
        {
            // passed in connection must be non-null
            key = createKey(connect);

            // store away the connection for later use
            dsConnection = connect;
        }

        /**
         * Returns a string representation of the key for this connection.
         */
        public String getId()
        {
            return key;
        }

        /**
         * Returns the connection object.
         */
        public DataSourceConnection getDsConnection()
        {
            return dsConnection;
        }

        /**
         * Example: id 7, name db, options {user=a} and driver parameters [user, host] give the
         * sorted names [host, user, user] and the key "7|db|options=host=null|user=a|user=a|". A
         * parameter with no option contributes null, and a name in both lists appears twice. Both
         * options and driver must be non-null, or this throws NullPointerException.
         */
        private String createKey(DataSourceConnection connection)
        {
            String key = connection.getId() + "|" + connection.getName() + "|options=";

            // we need to put the options in order
            List<String> parameterNames = new ArrayList<String>(connection.getOptions().keySet());
            for (DataSourceDriverParameter parameter : connection.getDataSourceDriver().getParameters())
            {
                parameterNames.add(parameter.getName());
            }

            // sort the names
            Collections.sort(parameterNames);

            // Iterate and append to the key in order
            for (String parameterName : parameterNames)
            {
                // Names are appended in sorted order, so the key does not depend on map iteration
                // order and the same options always give the same string.
                key = key + parameterName + "=" + connection.getOptions().get(parameterName) + "|";
            }

            return key;
        }

        /**
         * Called to determine if a separate object instance is equal to this object instance. This is necessary to be
         * used as a key for cache entry.
         */
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            DataSourceCacheEntryKey that = (DataSourceCacheEntryKey) o;

            // Keys are equal exactly when their strings match, even if they hold different
            // connection objects, so such requests share one cached data source.
            return key != null ? key.equals(that.key) : that.key == null;
        }

        /**
         * Returns the objects hash code. The hashcode is based on the object's key attribute.
         */
        public int hashCode()
        {
            // Consistent with equals: keys with the same string have the same hash.
            return (key != null ? key.hashCode() : 0);
        }
    }
}
