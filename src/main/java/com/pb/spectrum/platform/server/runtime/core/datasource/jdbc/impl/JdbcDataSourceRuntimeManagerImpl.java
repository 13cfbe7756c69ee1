/*
 * Wires the JDBC datasource runtime together and serves its requests. The setters receive the
 * configuration provider, the Ehcache of datasources and the driver cache. start() hands the
 * provider and the cache to the static JdbcDataSourceFactory and registers a browser with
 * DataSourceBrowserFactory, so start() must run before any connection test, quote lookup or browse
 * call. Connection tests and quote lookups open connections through JdbcDataSourceFactory,
 * browsing and metadata calls go to the browser chosen for the connection, and removing a
 * connection evicts its entry from the datasource cache. The class is exported over JMX, where
 * driver cache statistics can be read.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.JdbcDataSourceRuntimeManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Controller for the JDBC runtime datasource.
 * 
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=JdbcDataSourceRuntimeManager", description = "JDBC DataSource Runtime Manager")
public class JdbcDataSourceRuntimeManagerImpl implements JdbcDataSourceRuntimeManager {

    /**
     * The logger is obtained for JdbcDataSourceRuntimeProvider, so this class logs under that
     * category.
     */
    private static final Log log = LogFactory.getLog(JdbcDataSourceRuntimeProvider.class);

    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigProvider;
    /**
     * Entries are keyed by DataSourceEntryFactory.DataSourceCacheEntryKey built from a connection,
     * which is the key removeConnection uses to evict.
     */
    private Ehcache datasourceCache;
    /**
     * This class never adds drivers to this cache; it only reads statistics from it and removes
     * drivers on unpublish.
     */
    private JdbcDriverCache driverCache;

    /**
     * @param configProvider the JDBC datasource configuration provider
     */
    public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider configProvider) {
        jdbcDataSourceConfigProvider = configProvider;
    }

    /**
     * @param datasourceCache the datasource cache
     */
    public void setDataSourceCache(Ehcache datasourceCache) {
        this.datasourceCache = datasourceCache;
    }

    /**
     * @param driverCache the driver cache
     */
    public void setDriverCache(JdbcDriverCache driverCache) {
        this.driverCache = driverCache;
    }

    /**
     * {@inheritDoc}
     * 
     * @see JdbcDataSourceRuntimeProvider#start()
     */
    public void start() {
        // The browser shares the configuration provider, and registering it lets
        // DataSourceBrowserFactory.getBrowser return a browser for a connection later.
        JdbcDataSourceBrowser browser = new JdbcDataSourceBrowser();
        browser.setJdbcDataSourceConfigurationProvider(jdbcDataSourceConfigProvider);
        DataSourceBrowserFactory.registerDataSourceBrowser(browser);

        datasourceCache.getCacheEventNotificationService().registerListener(new DataSourceCacheEventListener());

        // JdbcDataSourceFactory holds these values statically, so they apply to the whole process
        // and are in place only after start has run.
        JdbcDataSourceFactory.setDataSourceCache(datasourceCache);
        JdbcDataSourceFactory.setJdbcDataSourceConfigurationProvider(jdbcDataSourceConfigProvider);
    }

    /**
     * {@inheritDoc}
     * 
     * @see JdbcDataSourceRuntimeProvider#stop()
     */
    public void stop() {
    }

	/**
	 * {@inheritDoc}
	 * 
	 * @see JdbcDataSourceRuntimeProvider#testConnection(DataSourceConnection)
	 */
	public boolean testConnection(DataSourceConnection dataSourceConnection) throws DataSourceRuntimeException {
		// Both checks sit outside the try, so a null argument reaches the caller as
		// IllegalArgumentException instead of being wrapped in DataSourceRuntimeException.
		if (dataSourceConnection == null) {
			throw new IllegalArgumentException("dataSourceConnection cannot be null");
		}
		if (dataSourceConnection.getDataSourceDriver() == null) {
			throw new IllegalArgumentException("dataSourceConnection.dataSourceDriver is null or cannot be found");
		}

		try {
			Connection connection = JdbcDataSourceFactory.getConnection(dataSourceConnection);
			
			// A null connection becomes an error naming the URL built from the driver's template
			// and the connection options, so the failing connection string shows up; that
			// exception is caught below and rewrapped like any other failure.
			if (connection == null) {
				DataSourceDriver dataSourceDriver = dataSourceConnection.getDataSourceDriver();
				if (dataSourceDriver == null) {
					throw new DataSourceRuntimeException("DataSourceDriver is null");
				}
				
				String connectionStringTemplate = dataSourceDriver.getConnectionStringTemplate();
				if (connectionStringTemplate == null) {
					throw new DataSourceRuntimeException("Connection string is null");
				}
				
				Map<String, String> options = dataSourceConnection.getOptions();
				String jdbcUrl = JdbcDataSourceFactory.buildUrl(connectionStringTemplate,
						JdbcDataSourceFactory.convertOptions(dataSourceDriver.getParameters(), options));
				throw new DataSourceRuntimeException("Could not get connection for connection string: " + jdbcUrl);
			}
			
			// The connection is opened only to prove it can be and is closed at once, so the
			// method either returns true or throws and never returns false.
			connection.close();
			
		    return true;
		} 
		catch (Exception e) {
		    // The message and the rethrown exception carry the root cause found by ThrowableUtil
		    // rather than e itself.
		    Throwable t = ThrowableUtil.getRootCause(e);
		    String message = "Exception while trying to connect to DataSource: " + dataSourceConnection.getName() + ": " + t;

		    // The stack trace is logged only at trace level, at debug only the message is logged,
		    // and otherwise nothing, since the caller receives the exception either way.
		    if (log.isTraceEnabled()) {
		        log.trace(message, t);
		    } 
		    else {
		        if (log.isDebugEnabled()) {
		            log.debug(message);
		        }
		    }
		    throw new DataSourceRuntimeException(message, t);
		}
	}

    /**
     * @return Statistics for the driver cache
     */
    @ManagedAttribute(description = "Returns Statistics of Driver Cache")
    public String getDriverCacheStatistics(){
    	// Each call builds a fresh Statistics snapshot, rendered for example as [Hits=3, Misses=1,
    	// Size=1].
    	return driverCache.getStatistics().toString();
    }
    
    /**
     * Loads the metadata of the entity at the given path.
     */
    @ManagedOperation(description = "Export a dataflow by ID as XML")
    @ManagedOperationParameters({ @ManagedOperationParameter(name = "connectionName", description = "Connection Name"), 
                                 @ManagedOperationParameter(name = "path",            description = "Path") })
    public DataSourceEntity getEntityMetadata(DataSourceConnection connection, @Header("path") String path) throws DataSourceRuntimeException {
        if (connection == null) {
            throw new IllegalArgumentException("connection cannot be null");
        }
        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }

        // The browser is chosen for the connection by DataSourceBrowserFactory, and it resolves
        // the path to the entity's metadata.
        DataSourceBrowser browser = DataSourceBrowserFactory.getBrowser(connection);
        return browser.loadEntityMetadata(connection, path);
    }

    /**
     * Browses the datasource items at the given path, for reading when access is 0,
     * otherwise for writing.
     */
    public Set<DataSourceItem> findDataSourceItems(DataSourceConnection connection, @Header("path") String path,
                                                   @Header("filter") String filter, @Header("access") int access) throws DataSourceRuntimeException {
        if (connection == null) {
            throw new IllegalArgumentException("connectionName cannot be null");
        }
        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }

        DataSourceBrowser browser = DataSourceBrowserFactory.getBrowser(connection);
        // A missing browser is reported as DataSourceRuntimeException naming the connection's
        // string form.
        if (browser == null) {
            throw new DataSourceRuntimeException("Unable to load datasource browser for type: " + connection);
        }
        
        // Any access other than 0, negative values included, selects browseForWrite.
        if (access == 0) {
            return browser.browseForRead(connection, path, filter);
        } 
        else {
            return browser.browseForWrite(connection, path, filter);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see JdbcDataSourceRuntimeProvider#removeConnection(DataSourceConnection)
     */
	public void removeConnection(DataSourceConnection dataSourceConnection) throws DataSourceRuntimeException {
		// Evicts by a key built from the connection; when no entry matches, Ehcache leaves the
		// cache unchanged.
		datasourceCache.remove(new DataSourceEntryFactory.DataSourceCacheEntryKey(dataSourceConnection));
	}

	/**
	 * Removes the driver from the driver cache and undeploys it.
	 */
    public void unpublishDriver(@Header("classname") String classname, String name) throws DataSourceRuntimeException {
    	// Dropping the cached driver first means a later getDriver for the same name and class
    	// name creates a new instance instead of returning the old one.
    	driverCache.removeDriver(name, classname);
		jdbcDataSourceConfigProvider.undeployDriver(classname);
	}

    /**
     * {@inheritDoc}
     * 
     * @see JdbcDataSourceRuntimeProvider#publishDriver(DataSourceDriver)
     */
	public void publishDriver(DataSourceDriver driver) {
		// Only the configuration provider is told; the driver cache is left unchanged.
		jdbcDataSourceConfigProvider.publishDriver(driver);
	}

	 /**
     * {@inheritDoc}
     * 
     * Check with the database metadata to find out what the quote
     * character is and return it
     * 
     * @see JdbcDataSourceRuntimeProvider#getQuoteIdentifier(DataSourceConnection)
     */
	public String getQuoteIdentifier(DataSourceConnection dataSourceConnection) throws DataSourceRuntimeException {
		if (dataSourceConnection == null) {
			throw new IllegalArgumentException("dataSourceConnection cannot be null");
		}
		
		if (dataSourceConnection.getDataSourceDriver() == null) {
			throw new IllegalArgumentException("dataSourceConnection.dataSourceDriver cannot be null");
		}
		
		try {
			// Opens a connection through the factory and asks its metadata for the identifier
			// quote string, which JDBC defines as a single space when the database does not
			// support quoting.
			Connection connection = JdbcDataSourceFactory.getConnection(dataSourceConnection);
			try {
				DatabaseMetaData dbMetadata = connection.getMetaData();
				
				return dbMetadata.getIdentifierQuoteString();
			} finally {
				if (connection != null) {
					connection.close();
				}
			}
		} catch (Exception e) {
			// The rethrown exception carries e as its cause, and the message names the
			// connection's string form.
			throw new DataSourceRuntimeException("Exception encountered while attempting to fetch the Quote Identifier for DataSourceConnection : " + dataSourceConnection.toString(), e);
		} 
	}
}
