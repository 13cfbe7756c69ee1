/*
 * Creates JDBC data sources for stages from named connection configurations and lets the caller
 * override stored option values for each request. createDataSource looks up the connection through
 * the configuration provider and copies it with its own options map. It then overlays caller
 * values for names known to the connection or its driver and hands the copy to
 * JdbcDataSourceFactory. The other two methods list connection names and return a copy of one
 * connection's options, both through the same provider, which must be set before any call.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class DataSourceFactoryImpl implements DataSourceFactory
{
    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;

    /**
     * When this option key is present in the caller's options, its value replaces the connection
     * name passed to createDataSource. The value must be a String, or a ClassCastException
     * follows.
     */
    private static final String CONNECTION_NAME = "Connection";

    /**
     * Sets the data source configuration provider used to create data sources.
     */
    public void setJdbcDataSourceConfigurationProvider(
            JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider)
    {
        this.jdbcDataSourceConfigurationProvider = jdbcDataSourceConfigurationProvider;
    }

    /**
     * Create a configured data source. It will make use of
     * @see JdbcDataSourceConfigurationProvider applicable during the creation process.
     */
    public DataSource createDataSource(String dataSourceConnectionName, Map<String, Serializable> options)
            throws SQLException
    {
        try
        {
        	// Check to see if we are specifying this options object.
        	if(options != null && options.containsKey(CONNECTION_NAME))
        		dataSourceConnectionName = (String)options.get(CONNECTION_NAME);
            // load a data source connection as per the connection name
            DataSourceConnection connection = jdbcDataSourceConfigurationProvider
                    .getConnectionByName(dataSourceConnectionName);

            if (connection == null)
            {
                // A missing connection is reported as SQLException, the method's declared
                // exception. Failures inside the provider become SpectrumRuntimeException instead.
                throw new SQLException("Unable to load data source connection: " + dataSourceConnectionName);
            }

            // copy the connection so it isn't modified
            DataSourceConnection dsConn = new DataSourceConnection(connection.getId(), connection.getName(), connection
                    .getDataSourceDriver());
            // A new map holds the stored option values, so the stored connection's own map is not
            // the one given to the copy.
            dsConn.setOptions(connection.getOptions() != null ? new HashMap<String, String>(connection.getOptions())
                    : new HashMap<String, String>());

            // we need to merge the existing set of options for the driver and the options passed
            // in by the caller. The options set by the caller take priority over the options
            // that came with the connection itself.
            // -- create a set of all parameter names (connection already has its own parameter names
            //    available and these were already copied above, so we need to add the parameter
            //    names from the driver.
            Set<String> parameterNames = new HashSet<String>(dsConn.getOptions().keySet());

            // we need to match up the options with the provided options (this is any/all option names
            // that the driver has available.)
            DataSourceDriver dsDriver = connection.getDataSourceDriver();
            if (dsDriver == null)
            {
                // A connection without a driver fails here with an IllegalArgumentException, which
                // is not wrapped.
                throw new IllegalArgumentException("No driver found for connection: " + dataSourceConnectionName);
            }

            // add all parameters to the set of names
            for (DataSourceDriverParameter parameter : dsDriver.getParameters())
            {
                parameterNames.add(parameter.getName());
            }

            // iterate the parameters and add/replace options to the connection object
            if (options != null)
            {
                // Example: stored options {user=a, port=1}, driver parameters [host] and caller
                // options {port=2, host=h, extra=x} give {user=a, port=2, host=h}. Caller keys
                // outside the stored options and driver parameters, such as extra, are ignored,
                // and a null caller value leaves the stored value in place.
                for (String key : parameterNames)
                {
                    // we'll add this option to the datasource options only if
                    // the options object passed in includes it. If it 
                    // doesn't, it will inherit from its own connection.
                    if (options.containsKey(key))
                    {
                        // get value in case it exists - which should
                        // be case given the above if statement, but
                        // a null check here can't hurt.
                        Object value = options.get(key);
                        if (value != null)
                        {
                            // Values are stored through toString, so a non-string caller value
                            // such as a number is kept as its string form.
                            dsConn.addOption(key, value.toString());
                        }
                    }
                }
            }

            // and now get the data source with these options
            return JdbcDataSourceFactory.getDataSource(dsConn);
        }
        catch (DataSourceConfigurationException e)
        {
            // Configuration lookup failures are rethrown wrapped in SpectrumRuntimeException
            // rather than as SQLException.
            throw new SpectrumRuntimeException(e);
        }
    }

    /**
     * List all data source configurations.
     */
    public Collection<String> listConnectionNames()
    {
        List<String> connectionNames = new ArrayList<String>();

        // Names come in the provider's order, with duplicates kept. Each name can be passed to
        // createDataSource or getConnectionOptions.
        for (DataSourceConnection connection : jdbcDataSourceConfigurationProvider.listConnections())
        {
            connectionNames.add(connection.getName());
        }

        // use a new array list so it is serializable
        return connectionNames;
    }

    /**
     * List all options for a specific data source configuration.
     */
    public Map<String, String> getConnectionOptions(String dataSourceConnectionName)
    {
        // Returns a copy of the stored options, or an empty map when the connection has none, so
        // callers can change the result without affecting the configuration.
        try
        {
            // load a data source connection as per the connection name
            DataSourceConnection connection = jdbcDataSourceConfigurationProvider
                    .getConnectionByName(dataSourceConnectionName);

            if (connection == null)
            {
                // An unknown name fails here rather than returning an empty map.
                throw new SpectrumRuntimeException("Unknown connection name: " + dataSourceConnectionName);
            }

            // use a new hash map so it is serializable
            return connection.getOptions() != null ? new HashMap<String, String>(connection.getOptions())
                    : new HashMap<String, String>();
        }
        catch (DataSourceConfigurationException e)
        {
            throw new SpectrumRuntimeException(e);
        }
    }
}
