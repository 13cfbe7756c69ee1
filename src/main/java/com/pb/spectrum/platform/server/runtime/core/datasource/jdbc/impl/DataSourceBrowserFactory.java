/*
 * Keeps a process-wide list of DataSourceBrowser instances in registration order and picks one for
 * each connection. getBrowser returns the first registered browser whose accepts returns true, so
 * an earlier registration wins when several browsers accept the same connection.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A factory for common data source browsing utilities.
 * 
 */
public class DataSourceBrowserFactory
{
    /**
     * The list is static, so registrations are shared by every caller for the life of the class.
     * Adding the same browser twice keeps both entries.
     */
    private static List browsers = Collections.synchronizedList(new ArrayList());

    /**
     * Adds a browser to this classes collections. These will be considered in the order of registration.
     */
    public static void registerDataSourceBrowser(DataSourceBrowser browser)
    {
        browsers.add(browser);
    }

    /**
     * Returns the preferred browser for the specified connection.
     * 
     * @throws IllegalArgumentException if no browser in the collection accepts this data source.
     */
    public static DataSourceBrowser getBrowser(DataSourceConnection conn) throws DataSourceRuntimeException
    {
        Iterator iterBrowsers = browsers.iterator();
        while (iterBrowsers.hasNext())
        {
            DataSourceBrowser browser = (DataSourceBrowser) iterBrowsers.next();
            if (browser.accepts(conn))
            {
                return browser;
            }
        }

        // Reached when the list is empty or no browser accepts the connection. If an accepts call
        // throws, the search ends with that DataSourceRuntimeException instead.
        throw new IllegalArgumentException("Unknown datasource connection type: " + conn);
    }
}
