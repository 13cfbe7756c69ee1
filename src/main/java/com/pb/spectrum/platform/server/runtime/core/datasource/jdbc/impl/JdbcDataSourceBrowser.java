/*
 * Lists the contents of a JDBC database level by level and reads the column layout of a single
 * table, view or stored procedure. Each public call gets a DataSource from JdbcDataSourceFactory
 * and opens one connection. It then builds a JdbcDataSourceItemUrlParser from the node path plus
 * the driver's schema flags and quote string, and dispatches on the parsed level or folder. The
 * connection is always closed in a finally block. Read and write browsing differ only in the
 * access flag (0 or 1) passed down, which decides whether a stored procedure folder is offered and
 * browsed. Stored procedure work goes to a StoredProcedureSupport class named by the driver
 * definition and created by reflection.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcField;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class uses the JDBC metadata support to browse a database.
 * <p>
 * Entries shown from the root (level 0)<br>
 * This level contains the list of schemas according to the JDBC metadata returned by the specific JDBC driver used.
 * If the database reports no schemas, the folders of the default schema are returned instead.
 * <p>
 * Entries shown when a schema is requested (level 1)<br>
 * This level contains the table types reported by the JDBC driver (tables, views, etc.) and,
 * for write access on drivers that support it, a stored procedures folder.
 * <p>
 * Entries shown when a folder is requested (level 2)<br>
 * This level contains the tables, views, etc. of the selected folder, optionally filtered.
 */
public class JdbcDataSourceBrowser implements DataSourceBrowser {
    
    /**
     * Log object.
     */
    private Log log = LogFactory.getLog(this.getClass());
    
    /**
     * Type used to identify view as opposed to table folder.
     */
    public static final String TYPE_VIEW = "VIEW";
    
    /**
     * Datasource column name used to retrieve table name.
     */
    public static final String COLUMN_TABLENAME = "TABLE_NAME";
    
    /**
     * Datasource column name used to retrieve column name.
     */
    public static final String COLUMN_COLUMNNAME = "COLUMN_NAME";
    
    /**
     * Datasource column name used to retrieve column size.
     */
    public static final String COLUMN_COLUMNSIZE = "COLUMN_SIZE";
    
    /**
     * Datasource column name used to retrieve column type.
     */
    public static final String COLUMN_COLUMNTYPE = "COLUMN_TYPE";
    
    /**
     * Datasource column name used to retrieve column nullability.
     */
    public static final String COLUMN_NULLABLE = "NULLABLE";
    
    /**
     * Datasource column name used to retrieve data type.
     */
    public static final String COLUMN_DATATYPE = "DATA_TYPE";
    
    /**
     * Datasource column name used to retrieve column length.
     */
    public static final String COLUMN_COLUMNLENGTH = "LENGTH";
    
    /**
     * Datasource column name used to retrieve column decimal digits.
     */
    public static final String COLUMN_DECIMAL_DIGITS = "DECIMAL_DIGITS";
    
    /**
     * Datasource column name used to retrieve a schema.
     */
    public static final String TABLE_SCHEMA = "TABLE_SCHEM";
    
    /**
     * Datasource column name used to retrieve a table type.
     */
    public static final String TABLE_TYPE = "TABLE_TYPE";
    
    /** Max Items. */
    public static final int MAX_ITEMS = 2000;
    /**
     * Map used when displaying the label for the folder types.
     */
    private static Map<String, String> folderLabels = new HashMap<String, String>();
    static {
        // this maps between the JDBC table type and the corresponding display label
        folderLabels.put("TABLE", "Tables");
        // Keys are the TABLE_TYPE strings drivers report from getTableTypes; loadFolders falls
        // back to the raw type for any key missing here, so an unlisted type keeps its driver name
        // as label. The map is filled once in the static block and only read afterwards.
        folderLabels.put("VIEW", "Views");
        folderLabels.put("SYSTEM TABLE", "System Tables");
        folderLabels.put("GLOBAL TEMPORARY", "Global Temporary Tables");
        folderLabels.put("LOCAL TEMPORARY", "Local Temporary Tables");
        folderLabels.put("ALIAS", "Aliases");
        folderLabels.put("SYNONYM", "Synonyms");
    }
    /**
     * Configuration provider used to override the default item limit.
     */
    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigProvider;
    
    /**
     * Set the JDBC DataSource configuration provider.
     * 
     * @param jdbcDataSourceConfigurationProvider
     *            the jdbc datasource configuration provider to set
     */
    public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider) {
        // Optional: while no provider is set, loadFolderTables uses MAX_ITEMS as its row limit.
        this.jdbcDataSourceConfigProvider = jdbcDataSourceConfigurationProvider;
    }
    
    /**
     * Browse the datasource from the given URL node.
     * <p>
     * An invalid node results in an error
     * 
     * @param dataSourceConnection
     *            {@link DataSourceConnection}
     * @param urlNode
     *            String
     * @param filter
     *            String
     * @return Set<DataSourceItem>
     * @throws DataSourceRuntimeException
     *             any exception
     */
    @Override
    public Set<DataSourceItem> browseForRead(
            DataSourceConnection dataSourceConnection, String urlNode,
            String filter) throws DataSourceRuntimeException {
        // Stays null until getConnection succeeds; DbUtils.closeQuietly ignores null, so a failure
        // while obtaining the DataSource leaves nothing to close.
        Connection connection = null;
        // Only assigned on the level 2 path; levels 0 and 1 return from inside the try, and the
        // finally block still closes the connection before their set reaches the caller.
        Set<DataSourceItem> result;
        try {
            DataSource dataSource = JdbcDataSourceFactory
                    .getDataSource(dataSourceConnection);
            connection = dataSource.getConnection();
            
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            // The parser needs the driver's schema support flags and identifier quote string, so
            // it can only be built once a connection is open.
            JdbcDataSourceItemUrlParser parser = new JdbcDataSourceItemUrlParser(
                    urlNode, databaseMetaData.supportsSchemasInDataManipulation(),
                    databaseMetaData.supportsSchemasInProcedureCalls(),
                    databaseMetaData.getIdentifierQuoteString());
            int level = parser.getLevel();
            Set<DataSourceItem> urlItems;
            switch (level) {
            case 0: // root
                // Access 0 is read access; at the root this lists schemas, or the folders of the
                // default schema when the driver reports none.
                return loadSchemas(dataSourceConnection, connection, 0);
            case 1: // one level down
                return loadFolders(dataSourceConnection, connection,
                        parser.getSchema(), 0);
            // Level 2 lists the contents of one folder, with filter used as a JDBC table name
            // pattern.
            case 2: 
                // within a folder
                urlItems = loadFolder(dataSourceConnection, 
                        connection, parser.getSchema(), parser.getFolder(),
                        filter, 0);
                result = urlItems;
                break;
            default:
                // Any other level is rejected; IllegalArgumentException is not one of the caught
                // types, so it reaches the caller unwrapped.
                throw new IllegalArgumentException(
                        "Unable to load datasource items ["
                                + dataSourceConnection + " " + urlNode + " "
                                + filter);

            }
            
        } catch (MalformedURLException e) {
            // Checked failures are logged only at trace level and rethrown inside
            // DataSourceRuntimeException, so callers handle a single exception type.
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            throw new DataSourceRuntimeException(e);
        } catch (SQLException e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            throw new DataSourceRuntimeException(e);
        } finally {
            // Runs on every exit, including the early returns for levels 0 and 1 and every thrown
            // exception.
            DbUtils.closeQuietly(connection);
        }
        return result;
    }

    /**
     * Browse the datasource from the given URL node.
     * <p>
     * An invalid node results in an error
     * 
     * @param dataSourceConnection
     *            {@link DataSourceConnection}
     * @param urlNode
     *            String
     * @param filter
     *            String
     * @return Set<DataSourceItem>
     * @throws DataSourceRuntimeException
     *             any exception
     */
    @Override
    public Set<DataSourceItem> browseForWrite(
            DataSourceConnection dataSourceConnection, String urlNode,
            String filter) throws DataSourceRuntimeException {
        Connection connection = null;
        Set<DataSourceItem> result;
        
        try {
            
            DataSource dataSource = JdbcDataSourceFactory.getDataSource(dataSourceConnection);
            connection = dataSource.getConnection();
            
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            JdbcDataSourceItemUrlParser parser = new JdbcDataSourceItemUrlParser(
                    urlNode, databaseMetaData.supportsSchemasInDataManipulation(),
                    databaseMetaData.supportsSchemasInProcedureCalls(),
                    databaseMetaData.getIdentifierQuoteString());
            int level = parser.getLevel();
            Set<DataSourceItem> urlItems;
            switch (level) {
            case 0: // root
                // Same dispatch as browseForRead but with access 1, which lets loadFolders add the
                // stored procedure folder and lets loadFolder browse it.
                return loadSchemas(dataSourceConnection, connection, 1);
            case 1: // one level down
                return loadFolders(dataSourceConnection, connection, parser.getSchema(), 1);
            case 2: 
                // within a folder
                urlItems = loadFolder(dataSourceConnection, 
                        connection, parser.getSchema(), parser.getFolder(),
                        filter, 1);
                result = urlItems;
                break;
            default:
                throw new IllegalArgumentException(
                        "Unable to load datasource items ["
                        + dataSourceConnection + " " + urlNode + " "
                        + filter);
            }
            
        } catch (MalformedURLException e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            throw new DataSourceRuntimeException(e);
        } catch (SQLException e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            throw new DataSourceRuntimeException(e);
        } finally {
            DbUtils.closeQuietly(connection);
        }
        return result;
    }
    
    /**
     * Load the entity Metadata based on the URL path.
     * 
     * @param dataSourceConnection
     *            {@link DataSourceConnection}
     * @param urlPath
     *            String
     * @return {@link DataSourceEntity}
     * @throws DataSourceRuntimeException
     *             e
     */
    @Override
    public DataSourceEntity loadEntityMetadata(DataSourceConnection dataSourceConnection,
            String urlPath) throws DataSourceRuntimeException {
        
        // These checks run only when the JVM has assertions enabled.
        assert(dataSourceConnection != null);
        assert(urlPath != null);
        Connection connection = null;
        try {
            DataSource dataSource = JdbcDataSourceFactory.getDataSource(dataSourceConnection);
            connection = dataSource.getConnection();
            
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            JdbcDataSourceItemUrlParser parser = new JdbcDataSourceItemUrlParser(
                    urlPath, databaseMetaData.supportsSchemasInDataManipulation(),
                    databaseMetaData.supportsSchemasInProcedureCalls(),
                    databaseMetaData.getIdentifierQuoteString());
            
            // An entity path must name both a folder and an entity; a path lacking either is
            // rejected with an IllegalArgumentException that passes through the catch blocks
            // unwrapped.
            if (parser.getFolder() == null) {
                throw new IllegalArgumentException(
                        "Invalid entity path. There must be a folder included: " + urlPath);
            }
            if (parser.getEntity() == null) {
                throw new IllegalArgumentException(
                        "Invalid entity path. There must be an entity included: " + urlPath);
            }
            // "STORED_PROCEDURE" is the folder name loadFolders builds for the stored procedure
            // folder; entities there are described by the driver's StoredProcedureSupport, which
            // receives the original path rather than the parsed parts, and no access check applies
            // here.
            if (parser.getFolder().equals("STORED_PROCEDURE")) {
                StoredProcedureSupport storedProcedureSupport = getStoredProcedureSupport(
                        dataSourceConnection);
                if (storedProcedureSupport != null) {
                    return storedProcedureSupport.loadEntityMetadata(dataSourceConnection, urlPath);
                } else {
                    // getStoredProcedureSupport returns null when the driver definition is missing
                    // or names no class; that null is turned into an error here.
                    throw new DataSourceRuntimeException(
                            "Stored procedures are not supported for this platform: " + dataSourceConnection);
                }
            } else {
                // Every other folder, including views, is looked up as a table type through the
                // same open connection.
                return loadTableMetadata(connection, parser);
            }
        } catch (MalformedURLException e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            throw new DataSourceRuntimeException(e);
        } catch (SQLException e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            throw new DataSourceRuntimeException(e);
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts(DataSourceConnection dataSourceConnection)
            throws DataSourceRuntimeException {
        // Accepts every connection, so this browser never declines one.
        return true;
    }

    /**
     * Load the list of schemas.
     * 
     * @param dataSourceConnection
     *            {@link DataSourceConnection}
     * @param connection
     *            {@link Connection}
     * @param access
     *            0 for read access, 1 for write access
     * @return Set<DataSourceItem>
     * @throws SQLException
     *             e
     */
    @SuppressWarnings("deprecation")
    private Set<DataSourceItem> loadSchemas(DataSourceConnection dataSourceConnection,
            Connection connection, int access) throws SQLException {
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        Set<DataSourceItem> result = new LinkedHashSet<DataSourceItem>();
        ResultSet resultSet = databaseMetaData.getSchemas();
        // Set once at least one schema row arrives; an empty schema list sends the call on to
        // loadFolders instead.
        boolean hasRows = false;
        while (resultSet.next()) {
            String schema = resultSet
                    .getString(TABLE_SCHEMA);
            // Each schema becomes a path with no folder or entity; the LinkedHashSet keeps the
            // order in which the driver returns schemas.
            String path = JdbcDataSourceItemUrlParser.buildUrl(schema, null, null);
            DataSourceItem dataSourceItem = new DataSourceItem(path,
                    schema, 3);
            result.add(dataSourceItem);
            hasRows = true;
        }
        DbUtils.closeQuietly(resultSet);
        resultSet = null;

        // If the source database does not support schemas, add tables from
        // the default schema
        if (!hasRows) {
            // The literal schema "*" is written into every folder path, and the access flag is
            // passed through so write browsing still gets the stored procedure folder.
            return loadFolders(dataSourceConnection, connection, "*", access);
        }

        return result;
    }

    /**
     * Load the list of folders.
     * 
     * @param dataSourceConnection
     *            {@link DataSourceConnection}
     * @param connection
     *            {@link Connection}
     * @param schema
     *            String
     * @param access
     *            0 for read access, 1 for write access
     * @return Set<DataSourceItem>
     * @throws SQLException
     *             e
     */
    @SuppressWarnings("deprecation")
    private Set<DataSourceItem> loadFolders(DataSourceConnection dataSourceConnection,
            Connection connection, String schema, int access) throws SQLException {
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        Set<DataSourceItem> result = new LinkedHashSet<DataSourceItem>();
        ResultSet resultSet = databaseMetaData.getTableTypes();
        while (resultSet.next()) {
            // A driver type "SYSTEM TABLE" shows as "System Tables", while an unmapped type keeps
            // its raw name. The raw type, not the label, goes into the path, because
            // loadFolderTables later passes the folder back to getTables as the type filter.
            String folder = resultSet.getString(TABLE_TYPE);
            String folderLabel = folderLabels.get(folder);
            if (folderLabel == null) {
                folderLabel = folder;
            }
            DataSourceItem dataSourceItem = new DataSourceItem(JdbcDataSourceItemUrlParser.buildUrl(
                    schema, folder, null), folderLabel, 4);
            result.add(dataSourceItem);
        }
        DbUtils.closeQuietly(resultSet);
        resultSet = null;
        // Three conditions must all hold for the stored procedure folder: the driver definition
        // flags support, the JDBC metadata agrees, and the caller browses with access 1. The
        // folder is added last, after all table types.
        if (supportsStoredProcedures(dataSourceConnection)) {
            // stored procedures are only offered for write access
            if (databaseMetaData.supportsStoredProcedures() && access == 1) {
                result.add(new DataSourceItem(JdbcDataSourceItemUrlParser
                        .buildUrl(schema, "STORED_PROCEDURE", null),
                        "Stored Procedures",
                        4));
            }
        }
        return result;
    }
    
    /**
     * Load the symbolic folder.
     * <p>
     * This method simply dispatches the request based on the type of folder being requested
     * 
     * @param dataSourceConnection
     *            {@link DataSourceConnection}
     * @param connection
     *            {@link Connection}
     * @param schema
     *            String
     * @param folder
     *            String
     * @param filter
     *            String
     * @param access
     *            0 for read access, 1 for write access
     * @return Set<DataSourceItem>
     * @throws SQLException
     *             e
     * @throws DataSourceRuntimeException
     *             e
     */
    private Set<DataSourceItem> loadFolder(DataSourceConnection dataSourceConnection,
            Connection connection, String schema, String folder,
            String filter, int access) throws SQLException, DataSourceRuntimeException {
        // Only write access reaches the stored procedure support; with read access a folder named
        // "STORED_PROCEDURE" takes the table branch and is passed to getTables as a table type.
        if (folder.equals("STORED_PROCEDURE")
                && access == 1) {
            StoredProcedureSupport storedProcedureSupport = getStoredProcedureSupport(dataSourceConnection);
            if (storedProcedureSupport != null) {
                return storedProcedureSupport.browseForWrite(
                        dataSourceConnection, schema, folder, filter);
            } else {
                throw new DataSourceRuntimeException(
                        "Stored procedures are not supported for this platform: " + dataSourceConnection);
            }
        } else if (folder.equals(TYPE_VIEW)) {
            // Views are listed with item type 1, every other table type with 0.
            return loadFolderTables(connection, schema, folder, filter, 1);
        } else {
            return loadFolderTables(connection, schema, folder, filter, 0);
        }
    }
    
    /**
     * Load the table.
     * 
     * @param connection
     *            {@link Connection}
     * @param schema
     *            String
     * @param folder
     *            String
     * @param filter
     *            String
     * @param type
     *            int
     * @return Set<DataSourceItem>
     * @throws SQLException
     *             e
     * @throws DataSourceRuntimeException
     *             e
     */
    @SuppressWarnings("deprecation")
    private Set<DataSourceItem> loadFolderTables(Connection connection,
            String schema, String folder, String filter, int type)
            throws SQLException, DataSourceRuntimeException {
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        // A null or empty filter becomes "%", the JDBC pattern that matches every name; any other
        // filter is used as a pattern in which "%" and "_" are wildcards.
        if ((filter == null) || (filter.equals(""))) {
            filter = "%";
        }

        // A HashSet, so unlike the schema and folder lists the driver's table order is not kept.
        Set<DataSourceItem> result = new HashSet<DataSourceItem>();
        
        // A null catalog leaves the catalog out of the search; the one-element type array
        // restricts results to the selected folder's table type.
        ResultSet resultSet = databaseMetaData.getTables(null, schema, filter,
                new String[] { folder });
        try {
            int count = 0;
            while (resultSet.next()) {
                String tableName = resultSet.getString(COLUMN_TABLENAME);
                String path = JdbcDataSourceItemUrlParser.buildUrl(
                        schema, folder, tableName);
                DataSourceItem dataSourceItem = new DataSourceItem(
                        path, tableName, type);
                result.add(dataSourceItem);
                // The limit is read from the provider on every row. With the default 2000, rows 1
                // to 2000 are added; the 2001st is added too, count becomes 2001, and the whole
                // listing fails instead of returning a truncated set.
                int maxItems = (jdbcDataSourceConfigProvider != null) ? jdbcDataSourceConfigProvider.getMaxItems() : MAX_ITEMS;
                if (++count > maxItems) {
                    throw new DataSourceRuntimeException(
                            "Item count exceeds maximum [" + maxItems + "]");
                }
            }
        } finally {
            // Closed on every exit, including when the item limit is exceeded.
            DbUtils.closeQuietly(resultSet);
            resultSet = null;
        }
        return result;
    }

    /**
     * Load the table metadata.
     * 
     * @param connection
     *            {@link Connection}
     * @param parser
     *            {@link JdbcDataSourceItemUrlParser}
     * @return {@link DataSourceEntity}
     * @throws SQLException
     *             e
     * @throws DataSourceRuntimeException
     *             e
     */
    @SuppressWarnings("deprecation")
    private DataSourceEntity loadTableMetadata(Connection connection,
            JdbcDataSourceItemUrlParser parser) throws SQLException,
            DataSourceRuntimeException {
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        ResultSet resultSet = null;
        try {
            // Any folder other than VIEW counts as a table, which decides the kind given to the
            // DataSourceEntity at the end.
            boolean isTable = !parser.getFolder().equals(TYPE_VIEW);
            String entityName = parser.getEntity();
            resultSet = databaseMetaData.getTables(null, parser.getSchema(), entityName,
                    new String[] { parser.getFolder() });

            //If the table was not found as entered, try again with uppercase
            if (!nextNamed(resultSet, entityName)) {
                // The first result set is closed before the retry; from here on entityName holds
                // the spelling that matched, and it is also used for the key and column queries.
                DbUtils.closeQuietly(resultSet);
                entityName=entityName.toUpperCase();
                resultSet = databaseMetaData.getTables(null, parser.getSchema(), entityName,
                                new String[] { parser.getFolder() });
                // The entity does not exist in the data source
                if (!nextNamed(resultSet, entityName)) {
                    throw new DataSourceRuntimeException("Unable to load metadata for table ["
                            + parser.toString() + "]");
                }

            }
            // Taken from the driver's row, so the entity carries the spelling the database reports
            // rather than the one in the path.
            String tableName = resultSet
                    .getString(COLUMN_TABLENAME);
            DbUtils.closeQuietly(resultSet);
            resultSet = null;
            // use the entity name in the call to primary keys
            resultSet = databaseMetaData.getPrimaryKeys(null,
                    parser.getSchema(), entityName);
            // Key column names are collected first so each column row can be checked against them;
            // with no primary key the set stays empty and every field is non-key.
            Set<String> primaryKeys = new HashSet<String>();
            while (resultSet.next()) {
                String primaryKeyColumn = resultSet
                        .getString(COLUMN_COLUMNNAME);
                primaryKeys.add(primaryKeyColumn);
            }
            List<JdbcField> fields = new ArrayList<JdbcField>();
            // The key result set is closed before the variable is reused for getColumns, whose "%"
            // pattern returns every column.
            DbUtils.closeQuietly(resultSet);
            // use the entity name in the call to columns
            resultSet = databaseMetaData.getColumns(null,
                    parser.getSchema(), entityName, "%");
            while (nextNamed(resultSet, entityName)) {
                JdbcField field = new JdbcField();
                String columnName = resultSet.getString(COLUMN_COLUMNNAME);

                int jdbcType = resultSet
                        .getInt(COLUMN_DATATYPE);

                // JdbcTypeMap turns the java.sql.Types code into a type name; a column mapped to
                // "unsupported" still yields a field, flagged as not supported.
                String type = JdbcTypeMap.getInstance().getType(jdbcType);
                field.setType(type);
                field.setName(columnName);
                field.setJdbcName(columnName);
                // COLUMN_SIZE is the character length for text columns and the precision for
                // numeric ones.
                field.setWidth(resultSet.getInt(COLUMN_COLUMNSIZE));
                field.setPrimaryKey(primaryKeys.contains(columnName));
                // NULLABLE is an int code; getBoolean reads DatabaseMetaData.columnNoNulls (0) as
                // false, so those columns are marked required.
                field.setRequired(!resultSet.getBoolean(COLUMN_NULLABLE));
                field.setSupported(!type.equals("unsupported"));
                fields.add(field);
            }
            // Views get kind 1 and all other folders kind 0; fields keep the getColumns order,
            // which JDBC sorts by ordinal position.
            return new DataSourceEntity(tableName, isTable ? 0 : 1,
                    fields);
        } finally {
            DbUtils.closeQuietly(resultSet);
            resultSet = null;
        }
    }
    
    /**
     * Move to the next row of the named table; the name is passed to the driver as a pattern,
     * so "_" and "%" in it also match other tables.
     * 
     * @param resultSet
     *            ResultSet
     * @param name
     *            String
     * @return boolean
     * @throws SQLException
     *             e
     */
    private static boolean nextNamed(ResultSet resultSet, String name) throws SQLException {
        while (resultSet.next()) {
            if (name.equalsIgnoreCase(resultSet.getString(COLUMN_TABLENAME))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Instantiate the stored procedure support, if available.
     * 
     * @param connection
     *          Dataflow connection
     * @return instantiated management class for the stored procedures support
     * @throws DataSourceRuntimeException Unable to create the stored procedure support class
     */
    private StoredProcedureSupport getStoredProcedureSupport(
            DataSourceConnection connection) throws DataSourceRuntimeException {
        // Returns null rather than throwing when the connection has no driver definition or the
        // definition names no class, so each caller reports the missing support itself.
        DataSourceDriver driver = connection.getDataSourceDriver();
        if (driver == null) {
            if (log.isDebugEnabled()) {
                log.debug("No datasource driver provided for datasource connection: "
                        + connection);
            }
            return null;
        } else {
            String storedProcedureSupportClassName = driver.getStoredProcedureClassName();
            if (storedProcedureSupportClassName == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No stored procedure support available for datasource connection: "
                            + connection);
                }
                return null;
            }
            try {
                // A new instance is created on every call, so the named class needs an accessible
                // no-argument constructor and must be loadable by this class's loader; any
                // failure, including a failed cast, is wrapped.
                return (StoredProcedureSupport) Class
                        .forName(storedProcedureSupportClassName).newInstance();
            } catch (Exception e) {
                throw new DataSourceRuntimeException("Unable to create stored procedure support class", e);
            }
        }
    }
    
    /**
     * Check if the given data source connection supports stored procedures.
     * 
     * @param dataSourceConnection
     *            {@link DataSourceConnection}
     * @return boolean
     */
    private boolean supportsStoredProcedures(DataSourceConnection dataSourceConnection) {
        // Decided only from the driver definition's flag; loadFolders combines it with the JDBC
        // metadata and access checks, while loadFolder and loadEntityMetadata instead depend on
        // getStoredProcedureSupport finding a class name.
        return (dataSourceConnection.getDataSourceDriver() != null)
            && (dataSourceConnection.getDataSourceDriver()
                .isSupportsStoredProcedures());
    }
    
}
