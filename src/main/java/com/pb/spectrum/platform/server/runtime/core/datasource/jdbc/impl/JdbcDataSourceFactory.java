/*
 * Holds two container-injected static references, a cache of DataSource objects and the JDBC
 * configuration provider, and uses them to supply database access. getDataSource only looks up the
 * cached DataSource for a connection definition. getConnection builds a fresh connection: it
 * resolves the driver definition by name, fills the driver's connection string template with the
 * connection's options, and passes the other options as driver properties. It then loads the JDBC
 * driver and connects. Both setters must run before either lookup, since the static fields start
 * null.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides DataSource objects from the datasource cache and builds JDBC connections
 * from datasource connection definitions.
 */
public class JdbcDataSourceFactory {
    
    /**
     * Log.
     */
    private static final Log log = LogFactory.getLog(JdbcDataSourceFactory.class);
    
    /**
     * Static reference to the DataSource Cache injected by container.
     */
    private static Ehcache dataSourceCache;
    
    
    /**
     * Static reference to the DataSource configuration provider injected by the container.
     */
    private static JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;
    
    
    /**
     * Set the DataSource cache on this factory.
     * @param dataSourceCache {@link Ehcache}
     */
    public static void setDataSourceCache(final Ehcache dataSourceCache) {
        // Static, so one cache serves every caller of this class, and a later call replaces it for
        // all of them.
        JdbcDataSourceFactory.dataSourceCache = dataSourceCache;
    }
    
    
    /**
     * Set the datasource configuration provider.
     * @param jdbcDataSourceConfigurationProvider {@link JdbcDataSourceConfigurationProvider}
     */
    public static void setJdbcDataSourceConfigurationProvider(final JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider) {
        JdbcDataSourceFactory.jdbcDataSourceConfigurationProvider = jdbcDataSourceConfigurationProvider;
    }
    
    /**
     * 
     * Retrieve the datasource from the cache.
     * @param dataSourceConnection {@link DataSourceConnection}
     * @return {@link DataSource}
     */
    public static DataSource getDataSource(DataSourceConnection dataSourceConnection)
        {
      
        // Use the default datasource entry factory to build the key to retrieve the datasource object
        Element element = dataSourceCache.get(new DataSourceEntryFactory.DataSourceCacheEntryKey(dataSourceConnection));
        // A cache entry must exist for the connection; this is checked only when assertions are
        // enabled.
        assert(element != null);
        return (DataSource) element.getObjectValue();

    }
    
    
    
    /**
     * Get a connection.
     * 
     * @param dataSourceConnection {@link DataSourceConnection}
     * @return Connection
     * @throws SQLException e
     * @throws MalformedURLException e
     * @throws ClassNotFoundException e 
     * @throws DataSourceRuntimeException e 
     * @throws DataSourceConfigurationException e
     */
    @SuppressWarnings("deprecation")
    public static Connection getConnection(
            DataSourceConnection dataSourceConnection) throws SQLException, MalformedURLException, ClassNotFoundException, DataSourceRuntimeException, DataSourceConfigurationException {
        if (dataSourceConnection == null) {
            throw new IllegalArgumentException(
                    "dataSourceConnection cannot be null");
        }
        
        // The driver definition is looked up again in the provider by name, so the configured
        // definition is used rather than the object held by the connection; the connection must
        // carry a driver with a name.
        DataSourceDriver driver = jdbcDataSourceConfigurationProvider.getDriverByName(
                dataSourceConnection.getDataSourceDriver().getName());
        if (driver == null) {
            throw new DataSourceRuntimeException(
                    "Unable to load datasource info with null driver ["
                    + dataSourceConnection.getId()
                    + ":" + dataSourceConnection.getName() + "]");
        }
        
        String driverClassName = driver
                .getJdbcDriverClassName();
        if (log.isTraceEnabled()) {
            log.trace("driverClassName=" + driverClassName);
        }
        
        String connectionStringTemplate = driver
                .getConnectionStringTemplate();
        if (log.isTraceEnabled()) {
            log.trace("connectionStringTemplate=" + connectionStringTemplate);
        }
        
        // Options are keyed by parameter name; the URL and the properties below both use them
        // converted to driver tokens.
        Map<String, String> options = dataSourceConnection.getOptions();
        if (log.isTraceEnabled()) {
            // only the option names are logged, values may hold credentials
            log.trace("options=" + (options != null ? options.keySet() : null));
        }
        
        String url = buildUrl(connectionStringTemplate,
                convertOptions(driver.getParameters(), options));
        if (log.isTraceEnabled()) {
            log.trace("url=" + url);
        }
        
        // Example with one parameter named a whose token is b: options {a=1, c=2} become {b=1,
        // c=2}, and buildConnectionProperties keeps only the keys that are not placeholders in the
        // template.
        List<DataSourceDriverParameter> driverParameters = driver.getParameters();

        // map option names to the driver's parameter tokens
        Properties connectionProperties = buildConnectionProperties(connectionStringTemplate, 
                convertOptions(driverParameters, options));
        if (log.isTraceEnabled()) {
            // only the property names are logged, values may hold credentials
            log.trace("connectionProperties=" + connectionProperties.keySet());
        }

        Driver jdbcDriver;
        // Without a dedicated class loader, DriverManager picks a registered driver that accepts
        // this URL and throws SQLException if none does; otherwise the driver comes from
        // JdbcDriverCache using the definition's own class loader.
        if (driver.getClassLoader() == null) {
            // load the driver class so that it registers with the DriverManager
            Class.forName(driverClassName);
            jdbcDriver = DriverManager.getDriver(url);
        } else {
            jdbcDriver = JdbcDriverCache.createDriver(
                    driverClassName, driver.getClassLoader());
        }
        // Each call opens a new physical connection through the driver with the built URL and
        // properties; the caller owns it and must close it.
        ConnectionFactory connectionFactory = new DriverConnectionFactory(
                                                        jdbcDriver, 
                                                        url,
                                                        connectionProperties);
        return connectionFactory.createConnection();

        
    }

    
    
    /**
     * Take the template input string and return it's parameters.
     * 
     * @param connectionStringTemplate
     *            String
     * @return set of any parameters
     */
    public static Set<String> getConnectionStringTemplateParameters(String connectionStringTemplate) {
        // Scans left to right for "${" and the next "}". Example:
        // "jdbc:oracle:thin:${host}:${port}:${database}" yields {host, port, database}. Names are
        // trimmed, so "${ host }" gives "host". A "${" with no closing brace ends the scan and is
        // dropped, and a null template gives an empty set.
        Set<String> result = new HashSet<String>();
        if (connectionStringTemplate != null) {
            int i = 0;
            do {
                i = connectionStringTemplate.indexOf("${", i);
                if (i == -1) {
                    break;
                }
                int j = connectionStringTemplate.indexOf("}", i);
                if (j != -1) {
                    String parameter = connectionStringTemplate.substring(i + 2, j).trim();
                    result.add(parameter);
                    // The next search starts at this closing brace, past the placeholder just
                    // read.
                    i = j;
                } else {
                    // unterminated parameter
                    break;
                }
            } while (i != -1);
        }
        return result;
    }
    
    
    /** 
     * Take the external parameter list and convert it to a name/token map.
     * @param parameters {@link DataSourceDriverParameter} list
     * @return Map<String, String>
     */
    public static Map<String, String> getParametersAsMap(List<DataSourceDriverParameter> parameters) {
        // A duplicate parameter name keeps the last token; the list must not be null.
        Map<String, String> result = new HashMap<String, String>();
        for (DataSourceDriverParameter parameter : parameters) {
            result.put(parameter.getName(), parameter.getToken());
        }
        return result;
    }
    
    /** 
     * Build the connection properties from the options.
     * 
     * @param connectionStringTemplate String
     * @param options Map<String, String>
     * @return Properties
     */
    public static Properties buildConnectionProperties(String connectionStringTemplate,
            Map<String, String> options) {
        Set<String> connectionStringTemplateParameters = getConnectionStringTemplateParameters(connectionStringTemplate);
        Properties result = new Properties();
        // Only options that are not template placeholders become properties: template "x:${host}"
        // with options {host=h, user=u} gives {user=u}. The options map must not be null.
        for (String key : options.keySet()) {
            if (!connectionStringTemplateParameters.contains(key)) {
                // With no template, buildUrl takes the URL from the "url" option, so that option
                // is not also sent as a property.
                if (((connectionStringTemplate == null) || (connectionStringTemplate.length() == 0)) 
                        && key.equals("url")) {
                    continue;
                }
                String value = options.get(key);
                result.put(key, value);
            }
        }
        return result;
    }
    
    
    /** 
     * convert the internal token values to the external name values.
     * @param externalParameterList {@link DataSourceDriverParameter} external list of parameter
     * @param options Map<String. String> {internaltoken->value}, options are the
     * form of <internalName, value>
     * @return Map<String, String>
     */
    public static Map<String, String> convertOptions(List<DataSourceDriverParameter> externalParameterList, Map<String, String> options) {
        Map<String, String> result = new HashMap<String, String>();
        Map<String, String> parameterMap = getParametersAsMap(externalParameterList);
        for (String key : options.keySet()) {
            // Names found in the parameter list are renamed to their token and other keys pass
            // through; if two keys land on the same token, whichever the HashMap iteration visits
            // last wins.
            if (parameterMap.containsKey(key)) {
                result.put(parameterMap.get(key), options.get(key));
            } else {
                result.put(key, options.get(key));
            }
        }
        return result;
    }
    
    /**
     * Build a URL based on the options and the string template.
     * 
     * @param connectionStringTemplate
     *            String of form jdbc:oracle:thin:${host}:${port}:${database}
     * @param options
     *            Map<String, String>
     * @return URL
     */
    public static String buildUrl(String connectionStringTemplate,
            Map<String, String> options) {
        // replace each ${option} placeholder in the template with its value
        if ((connectionStringTemplate != null)
                && (connectionStringTemplate.length() > 0)) {
            // Every option is tried as a placeholder. Placeholders with no matching option stay in
            // the URL literally, and StringUtils.replace leaves the text unchanged for a null
            // value. Example: options {host=h, port=p, database=d} turn the javadoc template into
            // "jdbc:oracle:thin:h:p:d".
            String url = connectionStringTemplate;
            if (options != null) {
                for (String key : options.keySet()) {
                    String replaceKey = "${" + key + "}";
                    url = StringUtils.replace(url, replaceKey, options.get(key));                        
                }
            }
            // A null or empty template instead returns the "url" option, which requires a non-null
            // options map.
            return url;
        } else {
            // without a template the url is taken directly from the options
            return options.get("url");
        }
    }

}
