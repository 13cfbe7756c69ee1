/*
 * Gives a group of report runners and stages one JDBC connection for inserting records tagged with
 * a job ID and a tablespace ID. The expected order is: register tables and schemas through
 * addReport, addStage or addSchema; call initialize(jobId) to open the connection and the DdlUtils
 * platform; make storeData calls; then call cleanup to delete this job's rows and close the
 * connection. The merged DataSchema supplies the database model used to build and fill each insert
 * bean. The table names gathered from reports decide which tables count as active and which are
 * purged. After fail() is called, stores do nothing.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report;

import com.g1.dcg.message.DataRow;
import com.pb.spectrum.platform.server.common.data.DataMapUtil;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report.DeployedReportRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

/**
 * A common connection and transaction scope to be utilized by related deployed report processors and
 * dataflow stages for persisting records.
 *
 */
public class Tablespace {

    /**
     * Field name for association between record and dataflow instance JobID
     */
    public static final String JOB_ID        = "JOB_ID";
    /**
     * Field name for association between record and tablespace TablespaceID
     */
    public static final String TABLESPACE_ID = "TABLESPACE_ID";
    private static final Log   log           = LogFactory.getLog(Tablespace.class);
    private String             tablespaceId;
    private String             jobId;
    private DataSource         dataSource;
    private Connection         connection;
    /**
     * Set once by fail() and never cleared; it turns storeData into a no-op and makes
     * isTableActive return false.
     */
    private boolean            hasFailed     = false;
    /**
     * Table names collected from report runners; they decide isTableActive and are the tables
     * cleanup deletes from.
     */
    private Set<String>        tablesRequiredByReports = new HashSet<String>();
    /**
     * Null until the first addSchema, and storeData reads its database model, so at least one
     * schema must be added before storing.
     */
    private DataSchema         dataSchema;
    /**
     * Created in initialize and null before then.
     */
    private Platform           platform;

    /**
     * Creates a new {@link Tablespace} for use by a collection of deployed report
     * processors
     * 
     * @param tablespaceId
     *            id for this tablespace
     * @param dataSource
     *            to be used to create a jdbc Connection with
     */
    public Tablespace(String tablespaceId, DataSource dataSource) {
        this.tablespaceId = tablespaceId;
        this.dataSource = dataSource;
    }

    /**
     * Adds a report to this tablespace so that table reservations can be satisfied properly
     * @param reportRunner
     */
    public void addReport(DeployedReportRunner reportRunner) {
        Collection<String> tableNames = reportRunner.getTableNames();
        if(tableNames != null) {
            tablesRequiredByReports.addAll(reportRunner.getTableNames());
        }
    }

    /**
     * Adds a stage so that table reservations can be satisfied properly
     * @param stageRunner
     */
    public void addStage(StageRunner stageRunner) {
        if(stageRunner.getContext().getDescriptor().getMetadata().getSchema()!=null){
            addSchema(stageRunner.getContext().getDescriptor().getMetadata().getSchema());
        }
    }

    /**
     * Adds data scheme on behalf of a stage so that table reservations can be satisfied properly
     * @param newSchema
     */
    public void addSchema(DataSchema newSchema){
        DataSchema schema = new DataSchema(newSchema);
        // The first schema becomes the base, and each later one is merged into the running result.
        dataSchema = (dataSchema == null) ? schema : dataSchema.merge(schema);
    }

    /**
     * Initializes this Tablespace to be used by a dataflow's thread
     * execution context
     * @param jobId unique identifier for the dataflow instance being initialized
     * @throws ReportRuntimeException if an error occurs while creating the connection
     */
    public void initialize(String jobId) throws ReportRuntimeException {
        try {
            this.jobId = jobId;
            
            // A null platform means the database type is unsupported; the resulting
            // IllegalArgumentException is not wrapped, because only SQLException is caught here.
            platform = PlatformFactory.createNewPlatformInstance(dataSource);
            connection = dataSource.getConnection();

            if (platform == null) {
                throw new IllegalArgumentException("Unsupported DB Type '"
                                                   + connection.getMetaData().getDatabaseProductName() + "', supported types are '"
                                                   + Arrays.asList(PlatformFactory.getSupportedPlatforms()) + "'");
            }

            // ensure that reserved sql words can be used as identifiers
            platform.setDelimitedIdentifierModeOn(true);

        } catch (SQLException e) {
            throw new ReportRuntimeException(e);
        }
    }

    /**
     * Store a record with the dataflow instance and tablespace meta data appended
     * @param tablename table the record will be stored in
     * @param data
     * @throws ReportRuntimeException
     */
    public void storeData(String tablename, DataRow data) throws ReportRuntimeException {
        if (hasFailed()) {
            return;
        }

        // The row is converted to a map and routed to the Map overload, which checks for failure
        // again.
        storeData(tablename,DataMapUtil.create(data));
        
    }

    /**
     * Store a record with the dataflow instance and tablespace meta data appended
     * @param tablename table the record will be stored in
     * @param data
     * @throws ReportRuntimeException 
     */
    @SuppressWarnings("unchecked")
    public void storeData(String tableName, Map data) throws ReportRuntimeException {
        if (hasFailed()) {
            return;
        }

        try {

            // augment the output record with the jobId and tablespace id
            Map newData = new HashMap(data);
            // The copy leaves the caller's map unchanged, and these two ID fields overwrite any
            // fields of the same name in the record.
            newData.put(JOB_ID, jobId);
            newData.put(TABLESPACE_ID, tablespaceId);
            DynaBean bean = dataSchema.getDatabase().createDynaBeanFor(tableName, false);
            // fillDynaBean copies only the table's own columns from the record, so extra fields
            // are dropped and missing columns are set to null.
            platform.insert(connection, dataSchema.getDatabase(), fillDynaBean(tableName, bean, newData));
            // Each record is committed on its own; a failed insert is rolled back and rethrown
            // wrapped, and a failure during rollback is only logged.
            connection.commit();
                        
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException e1) {
                log.error("Exception while rolling back transaction", e1);
            }
            throw new ReportRuntimeException(e);
        }
        
    }


	/**
     * Cleans up any store records for this tablespace with the Dataflow instance's JobID.
     * @throws ReportRuntimeException
     */
    public void cleanup() throws ReportRuntimeException {
        PreparedStatement preparedStatement = null;
        try {
            // Deletes rows only for this job and tablespace, with one statement for each table
            // required by reports; all the deletes are committed together.
            for (String tableName : tablesRequiredByReports) {
                // The table name is quoted, in line with the delimited-identifier mode turned on
                // in initialize.
                String sql = "DELETE FROM \"" + tableName + "\" WHERE " + JOB_ID
                             + " = ? AND " + TABLESPACE_ID + " = ?";
                DbUtils.closeQuietly(preparedStatement);
                preparedStatement = connection.prepareStatement(sql);
    
                preparedStatement.setString(1, jobId);
                preparedStatement.setString(2, tablespaceId);
                preparedStatement.executeUpdate();
            }
            connection.commit();
        }catch (SQLException e) {
            throw new ReportRuntimeException(e);
        }finally{
            DbUtils.closeQuietly(preparedStatement);
            // The connection is closed even when a delete fails, so this tablespace cannot store
            // again until initialize opens a new connection.
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Accessor for this Tablespaces's data source
     * @return data source for this tablespace 
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Does the tablespace have a table required by reports?
     * @param tableName table to search for
     * @return if the tablespace contains the table specified 
     */
    public boolean isTableActive(String tableName) {
        // A table is active only when an added report named it and no failure was flagged; schemas
        // added from stages alone never make a table active.
        return !hasFailed() && tablesRequiredByReports.contains(tableName.intern());
    }

    public boolean hasFailed() {
        return hasFailed;
    }

    public void fail() {
        hasFailed = true;
    }

    private DynaBean fillDynaBean(String tableName, DynaBean bean, Map data) {
        Table table = dataSchema.getDatabase().findTable(tableName);
        // A table missing from the merged model is rejected with an IllegalArgumentException,
        // which storeData does not catch.
        if (table == null) {
            throw new IllegalArgumentException("No table '" + tableName
                                               + "' found in Database model.");
        }
        Column[] columns = table.getColumns();
        // A null column array leaves the bean untouched.
        for (int i = 0; columns != null && i < columns.length; i++) {
            bean.set(columns[i].getName(), data.get(columns[i].getName()));
        }
        return bean;
    }
}
