/*
 * Dataflow stage that passes its input rows to a micro flow run elsewhere and writes the results
 * to its own output ports. Collaborators come in through setters before execute runs. execute
 * derives a correlation id from the job and stage ids and builds a request sender and response
 * receiver for it. It wraps them in an executor and a controller, announces the flow through the
 * publisher, then lets the controller drive input port 0 through to every output port. On a
 * micro-flow or runtime failure the flow is cancelled, and in every case it is then stopped, so on
 * failure cancel always comes before stop.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.CorrelationIdFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.URLGenerator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.InputPortDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.MicroFlowCancelMonitorImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.MicroFlowControllerImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.MicroFlowExecutor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.OutputPortDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowFileFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.FileHelper;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.InputStreamDataMapInputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.OutputStreamDataMapOutputFactory;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * allowDynamicOutputPorts matches execute, which adapts however many output ports the context
 * reports rather than a fixed count.
 */
@DataflowStage(isPassthrough = false,
               name = "microFlowDistributor",
               remotable = false,
               allowDynamicOutputPorts = true,
               isService = false,
               isPalette = false,
               settingsClass=MicroFlowDistributorSettings.class)
public class MicroFlowDistributor implements Stage {

    private static final Log log = LogFactory.getLog(MicroFlowDistributor.class);
    /**
     * None of these collaborators is checked for null. execute and createMicroFlowStartRequest
     * dereference the publisher, message factory, config provider and runtime manager directly, so
     * each must be injected before the stage runs.
     */
    private MicroFlowConfigurationProvider microFlowConfigProvider;
    private MicroFlowRuntimePublisher microFlowRuntimePublisher;
    private PlatformRuntimeManager platformRuntimeManager;
    private MicroFlowFileFactory microFlowFileFactory;
    private MicroFlowMessageFactory microFlowMessageFactory;
    private InputStreamDataMapInputFactory inputStreamDataMapInputFactory;
    private OutputStreamDataMapOutputFactory outputStreamDataMapOutputFactory;
    private URLGenerator urlGenerator;
    private FileHelper fileHelper;

    public MicroFlowDistributor() {

    }

    public void setMicroFlowConfigurationProvider(MicroFlowConfigurationProvider configProvider) {
        this.microFlowConfigProvider = configProvider;
    }

    public void setMicroFlowRuntimePublisher(MicroFlowRuntimePublisher runtimePublisher) {
        this.microFlowRuntimePublisher = runtimePublisher;
    }

    public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager) {
        this.platformRuntimeManager = platformRuntimeManager;
    }

    public void setMicroFlowFileFactory(MicroFlowFileFactory microFlowFileFactory) {
        this.microFlowFileFactory = microFlowFileFactory;
    }

    public void setMicroFlowMessageFactory(MicroFlowMessageFactory factory) {
        this.microFlowMessageFactory = factory;
    }

    public void setInputStreamDataMapInputFactory(InputStreamDataMapInputFactory inputStreamDataMapInputFactory) {
        this.inputStreamDataMapInputFactory = inputStreamDataMapInputFactory;
    }

    public void setOutputStreamDataMapOutputFactory(OutputStreamDataMapOutputFactory outputStreamDataMapOutputFactory) {
        this.outputStreamDataMapOutputFactory = outputStreamDataMapOutputFactory;
    }

    public void setUrlGenerator(URLGenerator urlGenerator) {
        this.urlGenerator = urlGenerator;
    }

    public void setFileHelper(FileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }

    @Override
    public void execute(StageContext context) throws StageException {
        String flowId = context.get("JobID");
        // This check runs before the try block, so a missing job ID fails the stage without any
        // startFlow, cancelFlow or stopFlow call.
        if (flowId == null) {
            throw new StageException("Job ID must be specified. Distributed flows can only be run as part of a job.");
        }
        // The casts to ServerStageContext also sit outside the try, so a different context type
        // ends in ClassCastException without touching the publisher.
        String stageId = ( (ServerStageContext) context).getStageId();
        // The same correlation id keys the sender, the receiver and every startFlow, cancelFlow
        // and stopFlow call, tying them all to this one stage execution.
        String correlationId = CorrelationIdFactory.create(flowId, stageId);
        ExceptionHandler exceptionHandler = new DataflowExceptionHandler(((ServerStageContext)context).getDataflow());
        try {
            
            MicroFlowDistributorSettings settings = (MicroFlowDistributorSettings)context.getSettings();
            DistributorSettings distributorSettings = settings.getDistributorSettings();
            int batchSize = distributorSettings.getBatchSize();
            String groupFieldName = distributorSettings.getGroupFieldName();
            
            // Sender and receiver are created for the same correlation id, so the responses read
            // here belong to the requests this invocation sends.
            MicroFlowRequestSender messageSender = microFlowMessageFactory.createRequestSender(correlationId);
            MicroFlowResponseReceiver messageReceiver = microFlowMessageFactory.createResponseReceiver(correlationId);
            MicroFlowExecutor microFlowExecutor = new MicroFlowExecutor(messageSender, messageReceiver);

            MicroFlowController microFlowController =
                    new MicroFlowControllerImpl(microFlowFileFactory, inputStreamDataMapInputFactory,
                            outputStreamDataMapOutputFactory, microFlowExecutor, urlGenerator, fileHelper, microFlowRuntimePublisher, exceptionHandler);
            
            // The flow is announced before any input is read. Because this sits inside the try, a
            // runtime failure here still triggers cancelFlow and then stopFlow.
            MicroFlowStartRequest startRequest = createMicroFlowStartRequest(context);
            microFlowRuntimePublisher.startFlow(correlationId, startRequest);
            
            // Only the first input port is read, and any other input ports are ignored.
            DataMapInput dataMapInput = new InputPortDataMapInputAdapter(context.getInputPort(0));
            List<DataMapOutput> dataMapOutputs = new ArrayList<>();
            // Output adapters are added in port index order, so position i in the list corresponds
            // to output port i.
            for (int i = 0; i < context.getNumberOutputPorts(); i++) {
                dataMapOutputs.add(new OutputPortDataMapOutputAdapter(context.getOutputPort(i)));
            }
            MicroFlowCancelMonitor cancelMonitor = new MicroFlowCancelMonitorImpl(context);
            
            // The correlation id is passed as the controller's first argument. The
            // fail-on-exception switch is read from configuration on each execution.
            microFlowController.execute(correlationId, flowId, stageId, batchSize, groupFieldName,
                    dataMapInput, dataMapOutputs, cancelMonitor, microFlowConfigProvider.isFailJobOnMicroFlowException());
            
        } catch (MicroFlowException e) {            
            if (log.isDebugEnabled()) {
                log.debug("Cancelling MicroFlowRuntimeProvider");
            }
            // Checked micro-flow failures cancel the flow and then surface as StageException, the
            // only checked exception execute may throw.
            microFlowRuntimePublisher.cancelFlow(correlationId);
            throw new StageException(e);
        } catch (RuntimeException e) {
            if (log.isDebugEnabled()) {
                log.debug("Cancelling MicroFlowRuntimeProvider");
            }
            // Runtime exceptions also cancel the flow but are rethrown unchanged. Errors skip both
            // catches, so they get no cancel, though the finally still stops the flow.
            microFlowRuntimePublisher.cancelFlow(correlationId);
            throw e;
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Stopping flow");
            }
            // stopFlow runs on success and after a cancel alike, so every flow started for this
            // correlation id is stopped once execute leaves the try.
            microFlowRuntimePublisher.stopFlow(correlationId);
            if (log.isDebugEnabled()) {
                log.debug("Finished");
            }
        }
    }
    
    /**
     * Reads the settings from the context again and packs the job identity, the target stage's
     * name, label and settings string, the context options, the instance count, the user and this
     * server's agent id into one start request.
     */
    private MicroFlowStartRequest createMicroFlowStartRequest(StageContext context) {
        
        MicroFlowDistributorSettings settings = (MicroFlowDistributorSettings)context.getSettings();
        DistributorSettings distributorSettings = settings.getDistributorSettings();
        
        String jobId = context.get("JobID");
        String jobNum = context.get("JobNum");
        String stageName = distributorSettings.getStageName();
        String stageLabel = distributorSettings.getStageLabel();
        String stageSettings = distributorSettings.getSettings();
        Map<String, String> options = context.getOptions();
        int numInstances = distributorSettings.getNumInstances();        
        // The username is read when the request is built, during execute, rather than stored on
        // the stage.
        String username = SecurityHelper.getLoggedInUsername();
        // The server id is this server's own agent runtime id, which identifies where the start
        // request came from.
        String serverId = platformRuntimeManager.getAgentRuntimeIdentifier().getAgentRuntimeId();
        
        return new MicroFlowStartRequest(jobId, jobNum, stageName, stageLabel, stageSettings, options, numInstances, username, serverId);
    }
}
