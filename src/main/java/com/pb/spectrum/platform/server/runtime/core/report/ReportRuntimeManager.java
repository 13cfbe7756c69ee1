/*
 * Declares how the report runtime is managed. It covers looking up and listing compiled templates,
 * registering and unregistering templates and stage data schemas for each server, and generating
 * report bytes from generation properties. It also gives access to the reporting data source and a
 * cleanup of abandoned schemas.
 */
package com.pb.spectrum.platform.server.runtime.core.report;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimePublisher;

import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

/**
 *
 * Interface that extends the ReportRuntimeProvider and the ReportRuntimePublisher so that the
 * component managing the report runtime metadata will have access to methods for both querying
 * the runtime model and adding to it.
 *
 */
public interface ReportRuntimeManager extends ReportRuntimeProvider, ReportRuntimePublisher {

    public ReportTemplate getReportTemplate(String reportName);

    public Collection<ReportTemplate> listReportTemplates();

    public void registerTemplate( ReportTemplateSpecification reportSpec, ServerDefinition server ) throws ReportRuntimeException;

    /**
     * Registrations take a ServerDefinition so they can be removed one template at a time here, or
     * all at once for a server with unregisterAllTemplates.
     */
    public void unregisterTemplate( ReportTemplateSpecification reportSpec, ServerDefinition server ) throws ReportRuntimeException;

    /**
     * Declares no checked exception, unlike the single-template form, so callers need no handling
     * for it.
     */
    public void unregisterAllTemplates( ServerDefinition server );

    /**
     * The generated report is returned whole as a byte array.
     */
    public byte[] generateReport(ReportGenerationProperties properties) throws ReportRuntimeException;

    public DataSource getReportingDatasource();

    public void registerDataSchema( ServerDefinition server, String stageName, DataSchema dataSchema ) throws ReportRuntimeException;

    /**
     * Unregister the data schema associated with the specified stage.
     * 
     * @param server The server being unregistered.
     * @param stageName The name of the stage being unregistered.
     */
    public void unregisterDataSchema( ServerDefinition server, String stageName );

    /**
     * Cleanup the data source schemas being managed by the report runtime.
     * 
     * @param abandonedSchemas List of schema names to be cleaned up.
     * @throws ReportRuntimeException
     */
    public void cleanupReportSchemas(List<String> abandonedSchemas) throws ReportRuntimeException;
}
