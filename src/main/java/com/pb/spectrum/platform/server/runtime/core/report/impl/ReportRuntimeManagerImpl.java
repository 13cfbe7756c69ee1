/*
 * Keeps the reporting runtime's registries: report templates keyed by template name and then by
 * server id, and data schemas keyed by name along with the servers that use each one. A template
 * is built by the engine. The first registration of a name also sends a translated configuration
 * to the template provider, and removing the last server's registration unregisters it there
 * again. The first registration of a schema checks its tables for TABLESPACE_ID and JOB_ID
 * columns, adds indices and creates any missing tables through DdlUtils on the reporting data
 * source. Cleanup deletes one job's rows from every registered table, and report generation finds
 * a template, preferring the local server's entry, and hands it to the engine; the setters must be
 * called before start, which registers every template the provider lists.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.g1.cdq.sql.DBUtil;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.report.DataSetConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateParameter;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.DataSetSpecification;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplate;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Table;

public class ReportRuntimeManagerImpl implements ReportRuntimeManager {
	private static final Log log = LogFactory.getLog(ReportRuntimeManager.class);
	/**
	 * Joined with a table name and CLEANUP_SQL_SUFFIX to form one parameterized delete per
	 * reporting table, e.g. "DELETE FROM T1 WHERE JOB_ID = ?".
	 */
	private static final String CLEANUP_SQL_PREFIX = "DELETE FROM ";
	private static final String CLEANUP_SQL_SUFFIX = " WHERE JOB_ID = ?";
	/**
	 * Every reporting table must have this column and JOB_ID; initialize rejects a schema whose
	 * tables lack either one.
	 */
	private static final String TABLESPACE_ID = "TABLESPACE_ID";
	private static final String JOB_ID = "JOB_ID";
	/**
	 * translate drops template parameters with these exact names, so they never reach the
	 * configuration sent to the provider.
	 */
	private static final String PARAM_JOB_ID = "jobId"; 	// Reserved parameter
	private static final String PARAM_TABLESPACE_ID = "tablespaceId"; // Reserved parameter

	private PlatformRuntimeManager platformRuntimeManager;
	private ReportTemplateConfigurationProvider reportTemplateProvider;
	private ReportTemplateSpecificationFactory reportTemplateSpecificationFactory;
	private ReportEngine engine = null;
	// Template name -> server id -> ReportTemplate
	private Map<String, Map<String, ReportTemplate>> registeredTemplates = Collections.synchronizedMap(new HashMap<String, Map<String, ReportTemplate>>());
	/**
	 * Filled lazily by getLocalServer and never refreshed.
	 */
	private ServerDefinition localServer;
	private LocalServerProvider localServerConfigProvider;
	private DataSource reportingDatasource;
	/**
	 * Schema name -> registration holding the DdlUtils model and the ids of the servers using it;
	 * the entry is removed when its last server unregisters.
	 */
	private Map<String, DataSchemaRegistration> registeredSchemas = Collections.synchronizedMap(new HashMap<String, DataSchemaRegistration>());
	/**
	 * Only specifications registered through the public registerTemplate(spec, server) get an
	 * entry here, so only they can be unregistered by specification.
	 */
	private ConcurrentHashMap<ReportTemplateSpecification, String> templateSpecNameMap = new ConcurrentHashMap<ReportTemplateSpecification, String>();


	public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager) {
		this.platformRuntimeManager = platformRuntimeManager;
	}

	public void setLocalServerConfigurationProvider(LocalServerProvider configProvider) {
		this.localServerConfigProvider = configProvider;
	}

	public void setReportTemplateConfigurationProvider(ReportTemplateConfigurationProvider configProvider) {
		this.reportTemplateProvider = configProvider;
	}

	public void setReportTemplateSpecificationFactory(ReportTemplateSpecificationFactory reportTemplateSpecificationFactory) {
		this.reportTemplateSpecificationFactory = reportTemplateSpecificationFactory;
	}

	public void setReportEngine(ReportEngine rptEngine) {
		this.engine = rptEngine;
	}

	public void setReportingDataSource(DataSource newDS) {
		reportingDatasource = newDS;
	}

	/**
	 * Each definition is registered for the local server; a failing one is logged and skipped so
	 * the rest still deploy.
	 */
	public void start() throws Exception {
		Collection<ReportTemplateDefinition> reportTemplateDefinitions = reportTemplateProvider.listReportTemplates();
		for (ReportTemplateDefinition reportTemplateDefinition : reportTemplateDefinitions) {
			try {
				registerTemplate(reportTemplateDefinition);
			} catch (ReportRuntimeException e) {
				log.error("Unable to deploy report template: " + reportTemplateDefinition.getId(), e);
			}
		}
	}

	public void stop() {
		// No implementation for now.
	}

	/**
	 * Builds a fresh model from all registered schemas; when two schemas define a table with the
	 * same name, the one iterated first wins, and HashMap iteration order decides which that is.
	 */
	public Database getDatabase() {
		Database db = new Database();
		synchronized (registeredSchemas) {
		for (DataSchemaRegistration currentSchema : registeredSchemas.values()) {
			for (Table table : currentSchema.getDatabase().getTables()) {
				if (db.findTable(table.getName()) == null) {
					db.addTable(table);
				}
			}
		}
		}
		return db;
	}

	/**
	 * The factory turns the definition into a specification, which is registered for the local
	 * server without a spec-to-name entry.
	 */
	public void registerTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException {
		ReportTemplateSpecification reportTemplateSpecification = reportTemplateSpecificationFactory.create(reportTemplateDefinition);
		registerTemplate(reportTemplateSpecification, getLocalServer(), false);
	}

	public void unregisterTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException {
		unregisterTemplate(getLocalServer(), reportTemplateDefinition);
	}

	@Override
	public void registerDataSchema(ServerDefinition server, String name, DataSchema schema) throws ReportRuntimeException {
		// Only the first registration of a name validates and creates the schema; later calls with
		// that name ignore the passed schema and just add the server id.
		synchronized (registeredSchemas) {
		DataSchemaRegistration registeredSchema = registeredSchemas.get(name);
		if (registeredSchema == null) {
			try {
				registeredSchema = initialize(name, schema);
			} catch (SQLException | ValidationException e) {
				// On validation or SQL failure nothing is stored, so no server id is recorded.
				throw new ReportRuntimeException(e);
			}			
		}

		registeredSchema.addServer(server.getId());
		}
	}

	@Override
	public void unregisterDataSchema(ServerDefinition server, String name) {
		// An unknown name is ignored.
		DataSchemaRegistration registeredSchema = registeredSchemas.get(name);
		if (registeredSchema != null) {
			registeredSchema.removeServer(server.getId());
			if (registeredSchema.getServers().size() == 0) { // Last Unregister.
				registeredSchemas.remove(name);
			}
		}
	}

	@Override
	public void cleanupReportSchemas(List<String> jobIds) throws ReportRuntimeException {
		// Null or empty input returns before any connection is opened.
		if (jobIds == null || jobIds.size() == 0) {
			return;
		}

		// A set, so a table that appears in several schemas gets one delete statement, not
		// several.
		Set<String> preparedSQLs = new HashSet<>();
		synchronized (registeredSchemas) {
		for (DataSchemaRegistration dataSchemaRegistration : registeredSchemas.values()) {
			Database database = dataSchemaRegistration.getDatabase();
			for (Table table : database.getTables()) {
				preparedSQLs.add(CLEANUP_SQL_PREFIX + table.getName() + CLEANUP_SQL_SUFFIX);
			}
		}
		}

		Connection connection = null;
		try {
			// All jobs' deletes share this connection and are committed together; any failure
			// rolls them all back and is only logged, so callers never see an exception.
			connection = reportingDatasource.getConnection();
			for (String jobId : jobIds) {
				cleanupReportSchema(jobId, preparedSQLs, connection);
			}
			// all the DELETE SQL statements are in one transaction
			DbUtils.commitAndCloseQuietly(connection);
		} catch (Exception e) {
			DbUtils.rollbackAndCloseQuietly(connection);
			log.error("Exception during cleanup of reporting tables", e);
		}
	}

	/**
	 * Runs every delete once for this job, preparing each statement anew and closing it through
	 * try-with-resources; an SQLException goes up to cleanupReportSchemas, which rolls back.
	 */
	private void cleanupReportSchema(String jobId, Set<String> preparedSQLs, Connection connection)
			throws SQLException {
		// Do not allow cleanup of entire report schema
		assert jobId != null : "jobId cannot be null";
		// The assertion above runs only with assertions enabled; a null bound to JOB_ID = ? would
		// match no rows under SQL null comparison.
		for (String sql : preparedSQLs) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
				preparedStatement.setString(1, jobId);
				preparedStatement.execute();
			}
		}
	}

	@Override
	public byte[] generateReport(ReportGenerationProperties reportProps) throws ReportRuntimeException {
		if (log.isDebugEnabled()) {
			log.debug("Generating report " + reportProps.getReportLabel());
		}

		// An unknown name comes back as null and becomes an error here, so the engine is never
		// called with null.
		ReportTemplate template = getReportTemplate(reportProps.getReportTemplateName());
		if (template == null) {
			throw new ReportRuntimeException("Unknown report template [" + reportProps.getReportTemplateName() + "]");
		}

		return engine.generateReport(template, reportProps);
	}

	@Override
	public ReportTemplate getReportTemplate(String reportName) {
		ReportTemplate template = null;
		Map<String, ReportTemplate> registrations = registeredTemplates.get(reportName);
		// A name with an empty inner map is treated as unknown.
		if (registrations != null && registrations.size() > 0) {
			// Prefer the local server's registration, otherwise take the first one
			if (registrations.containsKey(getLocalServer().getId())) {
				template = registrations.get(getLocalServer().getId());
			}
			else {
				// Without a local entry, the first value of the server map is taken, so the code
				// does not define which server's template is chosen.
				template = registrations.values().iterator().next();
			}
		}
		return template;
	}


	@Override
	public void unregisterTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server) throws ReportRuntimeException {
		// The name stays recorded until the last server's registration is gone; a spec that was
		// registered from a definition, or was already unregistered for every server, throws.
		String templateName = templateSpecNameMap.get(templateSpec);
		if (templateName == null) {
			throw new ReportRuntimeException("templateName cannot be null");
		}

		unregisterTemplate(server, templateName);
		if (!registeredTemplates.containsKey(templateName)) {
			templateSpecNameMap.remove(templateSpec);
		}
	}

	private void unregisterTemplate(ServerDefinition server, ReportTemplateDefinition templateDef) throws ReportRuntimeException {
		assert server != null;
		// The definition id is used as the key into registeredTemplates, which registerTemplate
		// keys by the engine template's name.
		String templateName = templateDef.getId();
		if (templateName == null) {
			throw new ReportRuntimeException("templateName cannot be null");
		}

		unregisterTemplate(server, templateName);
	}

	private void unregisterTemplate(ServerDefinition server, String templateName) {
		Map<String, ReportTemplate> registrations = registeredTemplates.get(templateName);
		if (registrations != null) {
			// Removing the last server's entry drops the name and unregisters it from the provider
			// under the agent runtime identifier; a server with no entry changes nothing.
			ReportTemplate removedTemplate = registrations.remove(server.getId());
			if (removedTemplate != null && registrations.size() == 0) {
				// Unregister the template from the template provider
				this.registeredTemplates.remove(templateName);
				this.reportTemplateProvider.unregister(templateName, platformRuntimeManager.getAgentRuntimeIdentifier());
			}
		}
	}

	@Override
	public void unregisterAllTemplates(ServerDefinition server) {
		// Names are collected first so that registeredTemplates is not changed while its values
		// are being iterated.
		List<String> templatesToRemove = new ArrayList<>();
		for (Map<String, ReportTemplate> registrations : registeredTemplates.values()) {
			ReportTemplate removedTemplate = registrations.remove(server.getId());
			if (removedTemplate != null && registrations.size() == 0) {
				// The later removal uses the template's getName(), the same key registerTemplate
				// used.
				templatesToRemove.add(removedTemplate.getName());
			}			
		}

		for (String templateName : templatesToRemove) {
			this.registeredTemplates.remove(templateName);
			this.reportTemplateProvider.unregister(templateName, platformRuntimeManager.getAgentRuntimeIdentifier());
		}
	}

	@Override
	public void registerTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server)
			throws ReportRuntimeException {
		// true records the spec-to-name entry that unregisterTemplate(spec, server) needs.
		registerTemplate(templateSpec, server, true);
	}

	/**
	 * Registers the template for the server. When saveTemplateName is set, the template name is remembered
	 * for the specification so it can later be unregistered by specification.
	 */
	private void registerTemplate(ReportTemplateSpecification templateSpec, ServerDefinition server,
								  boolean saveTemplateName) throws ReportRuntimeException {
		if (log.isDebugEnabled()) {
			log.debug("Registering Template " + templateSpec);
		}
		// These checks run only with assertions enabled.
		assert templateSpec != null;
		assert server != null;

		// Create the runtime template based on the template specification
		ReportTemplate newTemplate = engine.createTemplate(templateSpec);

		// Look for existing registrations with same name
		synchronized (registeredTemplates) {
		Map<String, ReportTemplate> registrations = registeredTemplates.get(newTemplate.getName());
		// Only the first registration of a name records the spec and registers a configuration
		// with the provider; later ones, for another server or the same one, just set that
		// server's entry, so the provider keeps the first template's configuration.
		if (registrations == null) {
			// No existing registrations
			registrations = new HashMap<>();
			registeredTemplates.put(newTemplate.getName(), registrations);

			if (saveTemplateName) {
				templateSpecNameMap.put(templateSpec, newTemplate.getName());
			}

			// And register it with the template provider.
			ReportTemplateConfiguration reportTemplateConfiguration = translate(newTemplate, templateSpec);
			reportTemplateProvider.register(reportTemplateConfiguration);
		}

		registrations.put(server.getId(), newTemplate);
		}
	}

	@Override
	public Collection<ReportTemplate> listReportTemplates() {
		// One template per name: the local server's if it has one, otherwise an arbitrary one;
		// names with empty maps are skipped.
		Collection<ReportTemplate> templates = new ArrayList<>();
		for (Map<String, ReportTemplate> registrations : registeredTemplates.values()) {
			// Prefer the local server's registration
			if (registrations.containsKey(getLocalServer().getId())) {
				templates.add(registrations.get(getLocalServer().getId()));
			}
			else {
				// For now just return the first one we find.
				if (registrations.size() > 0) {
					templates.add(registrations.values().iterator().next());
				}
			}
		}
		return templates;
	}

	@Override
	public DataSource getReportingDatasource() {
		return reportingDatasource;
	}

	/**
	 * Builds the provider-facing configuration from the engine template and its specification;
	 * datasets are set only when the specification has any.
	 */
	private ReportTemplateConfiguration translate(ReportTemplate template, ReportTemplateSpecification reportTemplateSpecification) {
		ReportTemplateConfiguration templateConfig = new ReportTemplateConfiguration();
		templateConfig.setName(template.getName());
		templateConfig.setTablenames(template.getTablenames());

		// Build out the template parameters.
		templateConfig.setParameters(new ArrayList<ReportTemplateParameter>());
		for (ReportTemplateParameter reportTemplateParameter : template.getParameters().values()) {
			//Filter out reserved parameters
			if (!isReservedParameter(reportTemplateParameter.getName())) {
				templateConfig.getParameters().add(reportTemplateParameter);
			}
		}

		// Build out the dataset details (if this guy has one)
		Collection<DataSetSpecification> dataSetSpecifications = reportTemplateSpecification.getDataSets();
		if (dataSetSpecifications != null) {
			Collection<DataSetConfiguration> dataSets = new ArrayList<>();
			for (DataSetSpecification dataSetSpecification : dataSetSpecifications) {
				DataSetConfiguration dataSetConfiguration = new DataSetConfiguration(dataSetSpecification.getName(), dataSetSpecification.isRequired(), dataSetSpecification.getFields());
				dataSets.add(dataSetConfiguration);
			}
			templateConfig.setDataSets(dataSets);
		}
		templateConfig.setHasEmbeddedQuery(reportTemplateSpecification.isHasEmbeddedQuery());

		templateConfig.setTemplate(template.getTemplate());
		templateConfig.setType(template.getType());
		return templateConfig;
	}

	/**
	 * Exact, case-sensitive match, so "JobId" would not be filtered.
	 */
	private boolean isReservedParameter(String name) {
		return PARAM_JOB_ID.equals(name) || PARAM_TABLESPACE_ID.equals(name);
	}

	/**
	 * Synchronized so concurrent first calls ask the provider for the local server only once.
	 */
	private synchronized ServerDefinition getLocalServer() {
		if (localServer == null)
		{
			localServer = localServerConfigProvider.getLocalServer();
		}
		return localServer;
	}

	/**
	 * Throws before any change if validation fails, then adds indices to the passed schema's own
	 * model in place, so the stored registration holds the indexed model.
	 */
	private DataSchemaRegistration initialize(final String name, DataSchema dataSchema) throws SQLException, ValidationException {
		// validate that all reporting tables have the following minimum columns: TABLESPACE_ID, JOB_ID
		ValidationResults results = new ValidationResults();
		Database database = dataSchema.getDatabase();
		for (Table table : database.getTables()) {
			Column tablespaceIdColumn = table.findColumn(TABLESPACE_ID);
			if (tablespaceIdColumn == null) {
				results.addError(ValidationErrorType.Report, table.getName(), "Table [" + table.getName() + "] does not have a TABLESPACE_ID column.");
			}

			Column jobIdColumn = table.findColumn(JOB_ID);
			if (jobIdColumn == null) {
				results.addError(ValidationErrorType.Report, table.getName(), "Table [" + table.getName() + "] does not have a JOB_ID column.");
			}
		}

		// Missing-column errors from all tables are collected and thrown together.
		if (!results.isSuccess()) {
			throw new ValidationException(results);
		}

		// Add any missing indices on JOB_ID and on JOB_ID plus TABLESPACE_ID
		for (Table table : database.getTables()) {
			boolean hasJobId = false;
			boolean hasJobIdTablespaceId = false;

			for (Index index : table.getIndices()) {
				// A one-column index counts only if it is on JOB_ID, compared case-insensitively.
				if (index.getColumnCount() == 1 && index.getColumns()[0].getName().equalsIgnoreCase(JOB_ID)) {
					hasJobId = true;
				}
				// A two-column index counts in either column order because names are upper-cased,
				// e.g. (tablespace_id, job_id) becomes {TABLESPACE_ID, JOB_ID}.
				if (index.getColumnCount() == 2) {
					Set<String> columnNames = new HashSet<>();
					for (IndexColumn indexColumn : index.getColumns()) {
						columnNames.add(indexColumn.getName().toUpperCase());
					}
					if (columnNames.contains(JOB_ID) && columnNames.contains(TABLESPACE_ID)) {
						hasJobIdTablespaceId = true;
					}
				}
			}

			if (!hasJobId) {
				if (log.isDebugEnabled()) {
					log.debug("Adding " + JOB_ID + " index for reporting table: " + table.getName());
				}
				// The added index is given no name; findColumn finds the column here because
				// validation already required it.
				NonUniqueIndex index = new NonUniqueIndex();
				IndexColumn indexColumn = new IndexColumn();
				indexColumn.setColumn(table.findColumn(JOB_ID));
				index.addColumn(indexColumn);
				table.addIndex(index);
			}
			if (!hasJobIdTablespaceId) {
				if (log.isDebugEnabled()) {
					log.debug("Adding " + JOB_ID + " and " + TABLESPACE_ID + " index for reporting table: " + table.getName());
				}
				// Composite index with columns in the order JOB_ID, then TABLESPACE_ID.
				NonUniqueIndex index = new NonUniqueIndex();
				IndexColumn indexColumn = new IndexColumn();
				indexColumn.setColumn(table.findColumn(JOB_ID));
				index.addColumn(indexColumn);

				indexColumn = new IndexColumn();
				indexColumn.setColumn(table.findColumn(TABLESPACE_ID));
				index.addColumn(indexColumn);

				table.addIndex(index);
			}
		}

		Connection connection = null;
		try {
			Platform platform = getPlatform();

			//Create new database here so we could modify it without affecting the database in DataSchemaRegistration
			Database filteredDatabase = new Database();
			filteredDatabase.mergeWith(database);

			connection = reportingDatasource.getConnection();
			// Tables that already exist are removed from the copy, so only missing tables are
			// created; existing tables are not altered even if their columns or indices differ.
			filterExistingTables(filteredDatabase, connection);

			//generate DDL for the report schema
			log.info("Creating reporting schema for: " + name);
			// Arguments: do not drop tables first, and keep going after errors.
			String createDDL = platform.getCreateTablesSql(filteredDatabase, false, true);
			if (log.isDebugEnabled()) {
				log.debug("Generated DDL: \n" + createDDL);
			}
			//execute the DDL script
			int errors = platform.evaluateBatch(connection, createDDL, true);
			if (errors > 0) {
				log.warn("Errors during generation of report schema for [" + name + "]: " + errors);
			}
			connection.commit();

			// Store off our new report schema
			DataSchemaRegistration registeredSchema = new DataSchemaRegistration();
			registeredSchema.setName(name);
			registeredSchema.setDatabase(database);
			// Stores the full model, not the filtered copy, so cleanup and getDatabase cover
			// tables that already existed too.
			registeredSchemas.put(name, registeredSchema);

			return registeredSchema;
		} catch (SQLException e) {
			//If there was an exception - rollback the transaction
			if (connection != null) {
				// Undoes partial DDL before rethrowing; finally still closes the connection.
				connection.rollback();
			}
			throw e;
		} finally {
			DbUtils.closeQuietly(connection);
		}
	}

	/**
	 * Removes existing tables from the database object based on the actual schema
	 */
	private void filterExistingTables(Database database, Connection connection) throws SQLException {
		// Each table name is checked with DBUtil.tableExists on the caller's connection.
		for (Table table : database.getTables()) {
			//Check if table exists
			if (DBUtil.tableExists(table.getName(), connection)) {
				database.removeTable(table);
			}
		}
	}

	/**
	 * Returns the DdlUtils platform for the reporting datasource
	 */
	private Platform getPlatform() throws SQLException {
		// DdlUtils picks the platform from the data source; null means the product is unsupported,
		// reported with its name and the supported list.
		Platform platform = PlatformFactory.createNewPlatformInstance(reportingDatasource);
		if (platform == null) {
			try (Connection connection = reportingDatasource.getConnection()) {
				throw new IllegalArgumentException("Unsupported DB Type '" + connection.getMetaData().getDatabaseProductName()
						+ "', supported types are '" + Arrays.asList(PlatformFactory.getSupportedPlatforms()) + "'");
			}
		}

		//Force DdlUtils to use delimited identifiers
		platform.setDelimitedIdentifierModeOn(true);
		// Delimited identifiers make the generated DDL quote table and column names.
		return platform;
	}
}
