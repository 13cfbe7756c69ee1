/*
 * Chooses the Quartz driver delegate class name, either from a value set directly or by reading
 * the database product name from one connection's JDBC metadata. Once detection finishes, its
 * result, fallback included, is stored in driverDelegateClass, so later calls return it without
 * touching the database. dataSource must be set unless a non-empty class name was given.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.config.impl;

import com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.config.DataSource;
import com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.config.DriverDelegateConfigurator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Determines which type of Quartz driver delegate to use based on
* the type of database being used.
*
*/
public class DriverDelegateConfiguratorImpl implements DriverDelegateConfigurator {
    private static final Log log = LogFactory.getLog(DriverDelegateConfiguratorImpl.class);
    private DataSource dataSource = null;
    private String driverDelegateClass = null;

    /**
     * Sets the dataSource to connect to
     * @param dataSource the dataSource to use for the scheduler
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Sets a fully qualified driver delegate class. Setting this property overrides the need for the
     * {@link DriverDelegateConfiguratorImpl#setDataSource(DataSource)}. If the driver delegate class is set,
     * that will be the only value returned.
     * @param driverDelegateClass a fully qualified driver delegate class
     */
    public void setDriverDelegateClass(String driverDelegateClass) {
        this.driverDelegateClass = driverDelegateClass;
    }

    @Override
    public String getDriverDelegateClass() {
        // Null and empty both mean unset, so an empty configured value still triggers detection.
        if (driverDelegateClass == null || driverDelegateClass.isEmpty()) {
            // getConnection is called outside the try, so an exception from it reaches the caller
            // instead of falling back to STANDARD_DELEGATE.
            Connection connection = dataSource.getConnection();
            try {
                DatabaseMetaData meta = connection.getMetaData();
                driverDelegateClass = getDriverForDb(meta.getDatabaseProductName());
            } catch (Exception exc) {
                log.debug(exc.getMessage(), exc);
                log.warn("Error determining driver delegate type.  Using "+ STANDARD_DELEGATE);
                // Any failure reading metadata falls back to the standard delegate, and that
                // fallback is cached like a detected value.
                driverDelegateClass = STANDARD_DELEGATE;
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e) {
                        log.debug(e.getMessage(), e);
                    }
                }
            }
        }
        log.debug("Driver delegate class = "+driverDelegateClass);
        return driverDelegateClass;
    }

    private String getDriverForDb(String dbName)
    {
        String delegate = null;
        if (dbName != null)
        {
            log.debug("Getting driver delegate class for database "+dbName);
            // Lower-casing makes the checks case-blind: "Microsoft SQL Server" becomes "microsoft
            // sql server" and matches "sql server".
            dbName = dbName.toLowerCase();
            // This check stands apart from the chain below, but a Derby name such as "apache
            // derby" contains neither "sqlserver" nor "oracle", so it keeps the standard delegate.
            if(dbName.contains("derby")) { //$NON-NLS-1$
                delegate = STANDARD_DELEGATE;
            }
            if(dbName.contains("sqlserver") || dbName.contains("sql server")) { //$NON-NLS-1$
                delegate = SQL_SERVER_DELEGATE;
            }
            else if(dbName.contains("oracle")) { //$NON-NLS-1$
                delegate = ORACLE_DELEGATE;
            }
        }

        // A null product name or an unmatched one, such as "postgresql", ends here with the
        // standard delegate.
        if (delegate == null)
        {
            log.debug("Could not determine appropriate delegate type for database "+dbName);
            delegate = STANDARD_DELEGATE;
        }
        return delegate;
    }
}
