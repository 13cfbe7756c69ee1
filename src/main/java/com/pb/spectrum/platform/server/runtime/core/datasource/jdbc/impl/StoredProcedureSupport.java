package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;

import java.util.Set;

/**
 * This interface is intended to provide stored procedure browsing
 * support for any database that supports stored procedures.
 * 
 */
public interface StoredProcedureSupport {

	/**
	 * The storedProcedure type
	 */
	public static final String TYPE_STOREDPROCEDURE = "STORED_PROCEDURE";
	
	/**
     * The label for the stored procedure node.
     */
    public static final String LABEL_STOREDPROCEDURES = "Stored Procedures";
	    
	/**
     * Stored procedures are only available for write
     * 
     * @return the stored procedures
     * @see StoredProcedureSupport#TYPE_STOREDPROCEDURE
     * @throws DataSourceRuntimeException
     */
    public Set<DataSourceItem> browseForWrite(DataSourceConnection connection, String path, String xpathFilter, String quoteIdentifier)
            throws DataSourceRuntimeException;

    /**
     * Retrieves the DataSourceItem of a given connection
     * This will fetch the StoredProcedure
     * 
     * @param connection
     * @param name
     * @return DataSourceEntity
     * @throws DataSourceRuntimeException
     */
    public DataSourceEntity loadEntityMetadata(DataSourceConnection connection, String name) throws DataSourceRuntimeException;
}
