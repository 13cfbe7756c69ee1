/*
 * Serves as the base for report jobs run concurrently. A subclass renders the report bytes, and
 * call wraps that work. On success the bytes are packaged with owner, label, output format and
 * source-stage label, then published as a ReportGeneratedEvent. Any failure is handed to the
 * dataflow instead of escaping the call. The three constructor arguments are the only state, and
 * the protected getters expose definition and dataflow values to generateReport.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGeneratedEvent;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supports concurrent report generation.   The method to generate a report is specifically left for subclasses to implement.
 */
@SecuredRunnable
public abstract class ReportRunner implements Callable
{
    private final static Log log = LogFactory.getLog(ReportRunner.class);

    private DataflowReportDefinition dataflowReportDefinition;
    private Dataflow dataflow;
    private EventDispatcher eventDispatcher;

    /**
     * Constructs a ReportRunner for creating reports asynchronously.
     *
     * @param dataflowReportDefinition
     *                  definition for this runner
     * @param dataflow
     *                  the executing dataflow
     * @param eventDispatcher
     *                  will be used to publish an event containing the generated report after the runner finishes
     */
    protected ReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow, EventDispatcher eventDispatcher)
    {
        this.dataflowReportDefinition = dataflowReportDefinition;
        this.dataflow = dataflow;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Returns the unique ID of the report based on the definition.   See {@link DataflowReportDefinition}
     *
     * @return the unique ID of the report
     */
    public String getId()
    {
        return dataflowReportDefinition.getReportId();
    }

    /**
     * Returns the unique template name of the report based on the definition.  See {@link DataflowReportDefinition}
     *
     * @return the unique template name of the report
     */
    public String getReportTemplateName()
    {
        return dataflowReportDefinition.getReportTemplateName();
    }

    /**
     * Should be overriden to provide the actual report generation implementation
     *
     * @return the byte representation of the rendered report
     *
     * @throws ReportRuntimeException
     *                  if the report could not be generated
     */
    protected abstract byte[] generateReport()
        throws ReportRuntimeException;

    protected String getLabel()
    {
        return dataflowReportDefinition.getLabel();
    }

    protected Map<String, String> getParameters()
    {
        return dataflowReportDefinition.getParameters();
    }

    protected String getOutputFormat()
    {
        ReportConfiguration config = dataflow.getReportConfiguration();
        // The definition's own format takes precedence. The dataflow's report configuration
        // supplies the default only when the definition's format is null, though the configuration
        // is fetched in either case.
        return dataflowReportDefinition.getOutputFormat() != null ? dataflowReportDefinition.getOutputFormat() : config.getDefaultOutputFormat();
    }

    protected Map<String, Object> getContextValues()
    {
        return dataflow.getContextValues();
    }

    /**
     * Runs the report.  Calls {@link #generateReport()} to actually do the work.  The
     * report will be registered with the report manager after the report is generated.
     *
     * @return null
     */
    public Object call()
        throws Exception
    {
        log.trace("Starting report runner: "+this);

        // Throwable, not just Exception, is caught. Errors from either generation or registration
        // therefore go through handleException, and call always returns null normally, so a Future
        // for this runner never carries the failure.
        try
        {
            byte[] reportBytes = generateReport();
            // Registration runs only when generateReport returned without throwing; a failed
            // report publishes no event.
            registerReport(reportBytes);
        }
        catch (Throwable e)
        {
            handleException(e);
        }

        log.trace("Finished report runner: "+this);
        return null;
    }

    /**
     * Creates a {@link com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration} from the generated report for logging
     * and posts the resulting event to the eventing system.
     *
     * @param reportBytes
     *                  the contents of the generated report
     */
    protected void registerReport(byte[] reportBytes)
    {
        // The owner is read from the dataflow's CurrentUser context value and stored on the
        // registration as it is.
        String owner = dataflow.getContextValue("CurrentUser");

        ReportRegistration registration = new ReportRegistration();
        registration.setOwner(owner);
        registration.setName(getLabel());
        registration.setOutputFormat(getOutputFormat());
        registration.setReportBytes(reportBytes);
        registration.setSourceStage(getStageLabel());

        // The event carries the dataflow's report configuration together with the registration, so
        // both reach the dispatcher in one object.
        ReportGeneratedEvent event = new ReportGeneratedEvent(registration, dataflow.getReportConfiguration());
        eventDispatcher.fireEvent(event);
    }


    /**
     * Returns the StageLabel context value of the first stage whose tablespace id equals the
     * definition's. It returns null when that id is null or empty, when the dataflow has no stage
     * collection, or when no matching stage has a context.
     */
    private String getStageLabel()
    {
        String stageLabel = null;
        String tablespaceId = dataflowReportDefinition.getTablespaceId();
        Collection<StageRunner> stages = dataflow.getStages();

        if (!StringUtils.isEmpty(tablespaceId) && stages != null)
        {
            for (StageRunner stage : stages)
            {
                if (tablespaceId.equals(stage.getTablespaceId()))
                {
                    ServerStageContext context = stage.getContext();
                    // A matching stage with a null context is skipped and the search goes on to
                    // later stages; the loop stops only once a label has been read.
                    if (context != null)
                    {
                        stageLabel = context.get("StageLabel");
                        break;
                    }
                }
            }
        }

        return stageLabel;
    }

    /**
     * Forwards any exceptions encountered during report generation or processing to the Dataflow
     * by calling {@link Dataflow#exceptionThrown(String,Throwable)}.
     *
     * @param e the Throwable from the exception
     */
    protected void handleException(Throwable e)
    {
        // The thrower name prefixes the definition's label, e.g. a definition labelled Summary
        // reports its failures as Report:Summary.
        String thrower = "Report:"+dataflowReportDefinition.getLabel();
        dataflow.exceptionThrown(thrower, e);
    }
   
}
