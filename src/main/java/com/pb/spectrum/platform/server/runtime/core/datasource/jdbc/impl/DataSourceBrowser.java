/*
 * Defines the contract for inspecting a data source through a DataSourceConnection. A browser
 * lists the entities available for reading or writing, filtered by type and pattern, and loads one
 * entity's metadata. DataSourceBrowserFactory asks each registered browser's accepts in turn and
 * hands back the first that returns true. So accepts should answer true for exactly the
 * connections the browse and load methods can serve.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;

import java.util.Set;

/**
 * Interface to be implemented by data source browsers. A data source browser is responsible for interrogating the
 * contents of a data source. These responsibilities include 1) returning the different data source entities that are
 * available, 2) returning the properties of a given data source entity.
 * 
 */
public interface DataSourceBrowser
{
    /**
     * Loads data source entities available from a data source connection for the purpose of reading data from it.
     * 
     * @param dsConnection A data soure connection object describing the connection string.
     * @param type The data source entity type.
     * @param pattern A pattern to use to filter data source entities.
     */
    public Set<DataSourceItem> browseForRead(DataSourceConnection dsConnection, String type, String pattern)
            throws DataSourceRuntimeException;

    /**
     * Counterpart of browseForRead for entities that will be written to. It takes the same
     * connection, type and pattern arguments and reports failures as a DataSourceRuntimeException
     * in the same way.
     */
    public Set<DataSourceItem> browseForWrite(DataSourceConnection dsConnection, String type, String pattern)
            throws DataSourceRuntimeException;

    /**
     * Loads data source entity metadata from a data source connection.
     * 
     * @param dsConnection A data soure connection object describing the connection string.
     * @param entityName The data source entity.
     */
    public DataSourceEntity loadEntityMetadata(DataSourceConnection dsConnection, String entityName)
            throws DataSourceRuntimeException;
    
    /**
     * Predicate to test whether this browser can satisfy the specified connection.
     * 
     * @param dsConnection The connection to test.
     * @return A boolean indicating whether this connection can be browsed.
     */
    public boolean accepts(DataSourceConnection dsConnection) throws DataSourceRuntimeException;
}
