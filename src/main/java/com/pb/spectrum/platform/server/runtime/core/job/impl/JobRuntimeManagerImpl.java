/*
 * Turns exposed or directly supplied dataflow definitions into running jobs and exposes pause,
 * resume, cancel, wait and cleanup controls over them. A submission looks up and validates the
 * definition, records a job row through the transaction provider, and builds a JobProcess by
 * wrapping the dataflow in a fixed chain of decorators. The process is then queued on a cached
 * thread pool, and the caller gets the submit info back without waiting for the job to run. Job
 * progress is written to the transaction store by a JobProgressMonitor that runs on a second pool.
 * waitForJob later polls that store, and getJobStreams walks stage settings to list stream URLs.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.job.JobConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcessHolder;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.MalformedRecordDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.StreamLocationUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification.NotificationDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override.OverrideDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report.ReportEventDataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource.ResourceBundleDecorator;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.w3c.dom.Element;

@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=JobRuntimeManager", description = "Job Runtime Manager")
public class JobRuntimeManagerImpl implements JobRuntimeManager {

	/**
	 * The log category is the JobRuntimeManager interface, not this implementation class.
	 */
	private static final Log log = LogFactory.getLog(JobRuntimeManager.class);

	private static final String JOB_PROGRESS_MONITOR_THREAD_NAME = "JobProgressMonitor";

	private PlatformRuntimeManager platformRuntimeManager;

	private DataflowConfigurationProvider dataflowConfigurationProvider;

	private DataflowRuntimeManager dataflowRuntimeManager;

	private JobTransactionProvider jobTransactionProvider;

	private JobConfigurationProvider jobConfigurationProvider;

	private ReportRuntimeManager reportRuntimeManager;

	private NotificationConfigurationProvider notificationConfigurationProvider;

	private ExposureConfigurationProvider exposureConfigurationProvider;

	/**
	 * Runs each submitted JobProcess. It is created in start() and stays null until then.
	 */
	private ExecutorService executor;

	/**
	 * Handed to every JobProgressMonitor so progress work runs on threads separate from the job
	 * threads.
	 */
	private ExecutorService jobProgressMonitorExecutorService;

	private AuditLogger auditLogger;

	private static final String JOB_THREAD_NAME = "Job";

	public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager) {
		this.platformRuntimeManager = platformRuntimeManager;
	}

	public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager) {
		this.dataflowRuntimeManager = dataflowRuntimeManager;
	}

	public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
		this.dataflowConfigurationProvider = dataflowConfigurationProvider;
	}

	public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
		this.jobTransactionProvider = jobTransactionProvider;
	}

	public void setJobConfigurationProvider(JobConfigurationProvider jobConfigurationProvider) {
		this.jobConfigurationProvider = jobConfigurationProvider;
	}

	public void setReportRuntimeManager(ReportRuntimeManager reportMgr) {
		reportRuntimeManager = reportMgr;
	}

	public void setNotificationConfigurationProvider(NotificationConfigurationProvider notificationConfigurationProvider) {
		this.notificationConfigurationProvider = notificationConfigurationProvider;
	}

	public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider) {
		this.exposureConfigurationProvider = exposureConfigurationProvider;
	}

	public void setAuditLogger(AuditLogger auditLogger) {
		this.auditLogger = auditLogger;
	}

	/**
	 * Both pools must exist before executeJob or a JobProgressMonitor is created. Cached pools
	 * grow a new named thread whenever no idle one is free.
	 */
	public void start() throws Exception {

		if (log.isTraceEnabled()) {
			log.trace("Initializing JobManager");
		}

		executor = Executors.newCachedThreadPool(new NamedThreadFactory(JOB_THREAD_NAME));
		jobProgressMonitorExecutorService = Executors.newCachedThreadPool(new NamedThreadFactory(JOB_PROGRESS_MONITOR_THREAD_NAME));
		log.info("Started");
	}

	/**
	 * shutdown() only stops new submissions and lets queued and running jobs finish. The null
	 * checks let stop() run even if start() never did.
	 */
	public void stop() {
		if (executor != null) {
			executor.shutdown();
		}
		if (jobProgressMonitorExecutorService != null) {
			jobProgressMonitorExecutorService.shutdown();
		}
		log.info("Stopped");
	}
	
	/**
	 * Resolves the id to an exposed Dataflow entity without starting anything. A lookup exception
	 * and a null result both become the same "does not exist or is not exposed"
	 * JobRuntimeException.
	 */
	@Override
	public JobProcessHolder createJobProcess(String jobDefinitionId, JobOptions jobOptions) throws JobRuntimeException, ValidationException{

		DataflowVersionDefinition jobDefinition;

		try {
			jobDefinition = (DataflowVersionDefinition) exposureConfigurationProvider.getExposedEntity(jobDefinitionId, EntityType.Dataflow);
		} catch (ExposureConfigurationException | IllegalStateException e) {
			throw new JobRuntimeException("Job [" + jobDefinitionId + "] does not exist or is not exposed", e);
		}

		if (jobDefinition == null) {
			throw new JobRuntimeException("Job [" + jobDefinitionId + "] does not exist or is not exposed");
		}

		return createJobProcess(jobDefinition, jobOptions);
	}

	@Override
	public void setProcessFlow(String jobId, ProcessFlowStatus processFlow) throws JobRuntimeException {
		try {
			jobTransactionProvider.addProcessFlow(jobId, processFlow);
		} catch (JobTransactionException e) {
			throw new JobRuntimeException(e);
		}
	}

	/**
	 * Asks the transaction provider which jobs belong to this agent, then drops their report
	 * schemas. Failures from either step are logged and swallowed, so the caller never sees them.
	 */
	@Override
	public void cleanup() throws JobRuntimeException {

		try {
			List<String> jobIds = jobTransactionProvider.cleanupJobs(platformRuntimeManager.getAgentRuntimeIdentifier());

			if (log.isDebugEnabled()) {
				log.debug("Cleaning up jobs: " + jobIds);
			}
			// Report cleanup is skipped when no job ids come back.
			if (jobIds.size() > 0) {
				reportRuntimeManager.cleanupReportSchemas(jobIds);
			}

		} catch (JobTransactionException | ReportRuntimeException e) {
			log.error("Error during cleanup of jobs", e);
		}
	}

	/**
	 * Validates first, so an invalid definition throws before any job id exists or any job record
	 * is written.
	 */
	@PreAuthorize("hasPermission(#jobDefinition.name, 'Platform.Job', 'EXECUTE')")
	private JobProcessHolder createJobProcess(DataflowVersionDefinition jobDefinition, JobOptions jobOptions) throws ValidationException {
		final String ANONYMOUS_JOB_DEFINITION_ID = "Job-";
		ValidationResults results = dataflowConfigurationProvider.validateDataflow(jobDefinition);
		if (!results.isSuccess()) {
			throw new ValidationException(results);
		}

		try {
			// create a unique job id for the lifetime of this job
			String jobId = UUID.randomUUID().toString();
			// create a job definition id for the lifetime of this job definition. this id is used for audits, logging, and job history.
			String jobDefinitionId = jobDefinition.getName();
			// A definition with no name, or an empty one, is renamed "Job-" plus the new UUID, for
			// example "Job-" + jobId. This name is the one stored in the job record and exported
			// to XML.
			if (jobDefinitionId == null || jobDefinitionId.length() == 0) {
				jobDefinition.setName(ANONYMOUS_JOB_DEFINITION_ID + jobId);
			}

			// Exported after any renaming, so the stored XML carries the final name.
			String jobDefinitionXML = dataflowConfigurationProvider.exportDataflow(jobDefinition);
			AgentRuntimeIdentifier agentRuntimeIdentifier = platformRuntimeManager.getAgentRuntimeIdentifier();
			// The job record is written here, before the process is built. A validation failure
			// further on therefore leaves a record behind, which is then marked FAILED.
			int jobNum = jobTransactionProvider.createJob(jobId, jobDefinition.getName(), agentRuntimeIdentifier.toString(),
					jobDefinitionXML);
			// The status is read back straight after creation and handed to the caller through the
			// holder.
			JobStatus status = jobTransactionProvider.getJob(jobId);
			JobSubmitInfo jobSubmitInfo = new JobSubmitInfo(jobId);

			JobProgressMonitor jobProgressMonitor = new JobProgressMonitor(jobId, jobTransactionProvider, jobProgressMonitorExecutorService, auditLogger);

			String jobNumberString = null;
			String jobIdNumberFlag = System.getProperty("spectrum.job.reporting.useNumberForId");
			// Only the value "FALSE", in any case, turns numbering off. With it, jobNumberString
			// stays null; with no property, or any other value such as "no", the numeric job
			// number is used.
			if ( (jobIdNumberFlag == null) || !"FALSE".equalsIgnoreCase(jobIdNumberFlag)){
				// unless overridden with the above property, will normally opt for
				// a job number
				jobNumberString = String.valueOf(jobNum);
			}

			// create the process
			JobProcessBuilder processBuilder = createJobProcess(jobDefinition, jobOptions, jobId, jobProgressMonitor, jobNumberString);
			// A null options object gives an empty, immutable map instead of null.
			Map<String, String> dataflowOptions = (jobOptions != null) ? jobOptions.getDataflowOptions() : Collections.<String, String> emptyMap();
			JobProcess jobProcess;
			try {
				jobProcess = processBuilder.createProcess(jobId, jobNum, jobDefinition, getSettings(), dataflowOptions, jobProgressMonitor);
			} catch (ValidationException e) {
				// Records the validation errors against the already created job as FAILED before
				// rethrowing, so the job history shows why it never ran.
				jobTransactionProvider.updateJobStatus(jobId, DataflowProcessState.FAILED.toString(), e.getResults().getErrors());
				throw e;
			}
			jobSubmitInfo.setFileResources(jobProcess.getProcess().getFileResources());

			JobProcessHolder holder = new JobProcessHolder();
			holder.setProcess(jobProcess);
			holder.setJobInfo(jobSubmitInfo);
			holder.setJobStatus(status);
			return holder;

		} catch (JobTransactionException | DataflowConfigurationException e) {
			throw new SpectrumRuntimeException(e);
		}
	}

	/**
	 * Builds the process builder over the dataflow runtime manager and adds six decorators in a
	 * fixed order: overrides from the options, report events, resource bundles, progress,
	 * malformed-record limit, and notifications. With no options, OverrideDataflowDecorator
	 * receives null and the notification decorator receives null addresses.
	 */
	@SystemMethod
	private JobProcessBuilder createJobProcess(DataflowVersionDefinition jobDefinition, JobOptions jobOptions, String jobId,
			JobProgressMonitor jobProgressMonitor, String jobNumber) {

		JobProcessBuilder processBuilder = new JobProcessBuilderImpl(dataflowRuntimeManager);
		processBuilder.addDecorator(new OverrideDataflowDecorator(jobOptions));
		processBuilder.addDecorator(new ReportEventDataflowDecorator(jobId, jobTransactionProvider,jobNumber));
		processBuilder.addDecorator(new ResourceBundleDecorator(jobId, jobTransactionProvider));
		processBuilder.addDecorator(new JobProgressDataflowDecorator(jobProgressMonitor));
		processBuilder.addDecorator(new MalformedRecordDataflowDecorator(jobConfigurationProvider.getMaximumMalformedRecords()));
		
		processBuilder.addDecorator(new NotificationDataflowDecorator(jobId, jobTransactionProvider, 
				  jobDefinition.getNotifications(), 
				  notificationConfigurationProvider,
				  (jobOptions != null) ? jobOptions.getNotificationAddresses() : null));
		return processBuilder;
	}

	/**
	 * Uses the same exposure lookup as createJobProcess by id. It writes a "Started" audit event
	 * before the process is even built, so that event is logged even if validation fails
	 * afterwards. It returns as soon as the job is queued.
	 */
	@Override
	public JobSubmitInfo submitJob(@Header("jobDefinitionId")String jobDefinitionId, JobOptions options) throws ValidationException, JobRuntimeException {

		if (log.isTraceEnabled()) {
			log.trace("submitJob jobDefinitionId=" + jobDefinitionId);
		}

		DataflowVersionDefinition jobDefinition;

		try {
			jobDefinition = (DataflowVersionDefinition) exposureConfigurationProvider.getExposedEntity(jobDefinitionId, EntityType.Dataflow);
		} catch (ExposureConfigurationException | IllegalStateException e) {
			throw new JobRuntimeException("Job [" + jobDefinitionId + "] does not exist or is not exposed", e);
		}

		if (jobDefinition == null) {
			throw new JobRuntimeException("Job [" + jobDefinitionId + "] does not exist or is not exposed");
		}

		// internally create job from submitted definition
		LogEvent logEvent = new LogEvent(jobDefinition.getName(), "Job", "Started");
		logEvent.tag("Runtime");
		auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);

		JobSubmitInfo jobInfo = executeJob(jobDefinition, options);

		return jobInfo;
	}

	@Override
	public boolean waitForJob(String jobId, long pollInterval, long timeoutInMillis) throws ValidationException, JobRuntimeException {
		boolean timedOut = false;
		try {
			// convert timeout to an absolute deadline in epoch millis
			long timeout = (timeoutInMillis > 0)?(System.currentTimeMillis() + timeoutInMillis):0;
			// perform short wait immediately
			long progressiveInterval = 600; 
			String status;
			do {
				// The deadline is checked only before each sleep. A wait can therefore run past it
				// by up to one sleep plus one status query.
				if (timeout > 0 && System.currentTimeMillis() > timeout){
					timedOut = true;
					break;
				}
				
				try {
					Thread.sleep(progressiveInterval);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					timedOut = true;
					break;
				}
				JobStatus jobStatus = jobTransactionProvider.getJob(jobId);
				status = jobStatus.getStatus();
				// The interval grows by a quarter each round until it reaches pollInterval, then
				// stays there. With pollInterval 1000 the sleeps are 600, 750, 937, 1171, then
				// 1000 each time. The cast truncates the fraction, and the last growth step can
				// overshoot pollInterval once. With pollInterval at 600 or less, every sleep after
				// the first equals pollInterval.
				progressiveInterval = (progressiveInterval>=pollInterval)?pollInterval:(long)(progressiveInterval*1.25);
			} while ("ready".equals(status) || "running".equals(status) || "paused".equals(status) || "reporting".equals(status));
		} catch (JobTransactionException e) {
			throw new JobRuntimeException(e);
		}
		return (!timedOut);
	}

	/**
	 * Runs a caller-supplied definition directly, with no exposure lookup and no job options. It
	 * logs the same "Started" audit event before execution.
	 */
	public JobSubmitInfo submitJobDataflow(DataflowVersionDefinition jobDefinition) throws ValidationException {

		if (log.isTraceEnabled()) {
			log.trace("submitJob: " + jobDefinition);
		}

		// internally create job from submitted definition
		LogEvent logEvent = new LogEvent(jobDefinition.getName(), "Job", "Started");
		logEvent.tag("Runtime");
		auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);

		JobSubmitInfo jobInfo = executeJob(jobDefinition, null);

		return jobInfo;
	}

	/**
	 * Builds the process on the calling thread, so validation and permission failures reach the
	 * caller. Only the run itself goes onto the executor. The perfmon monitor times just creation
	 * and queuing, not the job's execution. The future from submit() is discarded, so the outcome
	 * is seen only through the transaction store.
	 */
	private JobSubmitInfo executeJob(DataflowVersionDefinition jobDefinition, JobOptions jobOptions) throws ValidationException {

		Monitor monitor = MonitorFactory.start("JobRuntimeManager");

		JobProcessHolder holder = createJobProcess(jobDefinition, jobOptions);

		executor.submit(holder.getProcess());

		monitor.stop();

		return holder.getJobInfo();
	}

	/**
	 * jobName is used only by the permission expression; the pause itself goes by jobId. Any
	 * failure from the runtime manager comes back as an unchecked RuntimeException.
	 */
	@PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
	public void pauseJob(@Header("jobId")String jobId, @Header("jobName") String jobName) {

		if (log.isTraceEnabled()) {
			log.trace("pauseJob jobId=" + jobId);
		}

		try {
			dataflowRuntimeManager.pauseDataflow(jobId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same permission rule and exception wrapping as pauseJob, but it resumes the dataflow with
	 * this id.
	 */
	@PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
	public void resumeJob(@Header("jobId") String jobId, @Header("jobName") String jobName) {

		if (log.isTraceEnabled()) {
			log.trace("resumeJob jobId=" + jobId);
		}

		try {
			dataflowRuntimeManager.resumeDataflow(jobId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fills in a comment naming the currently logged-in user, then hands off to the three-argument
	 * overload, where the permission check is declared.
	 */
	@Override
	public void cancelJob(@Header("jobId") String jobId, @Header("jobName") String jobName) {
		cancelJob(jobId, jobName, "Cancelled by " + SecurityHelper.getLoggedInUsername());
	}
	@Override
	@PreAuthorize("hasPermission(#jobName, 'Platform.Job', 'EXECUTE')")
	public void cancelJob(String jobId, String jobName, String comment) {

		if (log.isTraceEnabled()) {
			log.trace("cancelJob jobId=" + jobId + " comment=" + comment);
		}

		try {
			dataflowRuntimeManager.cancelDataflow(jobId, comment);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a new, empty, raw map on every call; it is passed as the settings argument to
	 * createProcess.
	 */
	private Map getSettings() {
		return new HashMap();
	}
	
	/**
	 * Exposed as a JMX operation. If the dataflow cannot be loaded the error is only logged, and
	 * the null flow gives an empty list.
	 */
	@Override
	@ManagedOperation
	public List<StageStreamLocation> getJobStreams(String jobName) {
		DataflowVersionDefinition flow = null;

		try {
			flow = dataflowConfigurationProvider.getDataflow(jobName);
		} catch (DataflowConfigurationException e) {
			log.error("Error while retrieving the job dataflow definition.", e);
		}

		return getDataflowStreams(new Namespace(), flow);
	}

	/**
	 * Recursive walk over a flow's stages. A stage label is prefixed with the namespace text, and
	 * each child dataflow is walked with its name appended to the namespace, so nested stages keep
	 * their path. A null flow gives an empty list.
	 */
	private List<StageStreamLocation> getDataflowStreams(Namespace namespace, DataflowVersionDefinition flow){
		List<StageStreamLocation> locations = new ArrayList<>();
		if (flow != null) {
			for (DataflowStageDefinition stage : flow.getStages()) {
				try {
					// Stages with null or empty settings skip the XML parse, but their child
					// dataflow is still checked.
					if (stage.getSettings() != null && !stage.getSettings().isEmpty()) {

						Element rootElement = XMLUtil.createDocument(stage.getSettings()).getDocumentElement();

						// Only stages whose settings yield a non-null URL add an entry.
						URL location = new StreamLocationUnmarshaller(rootElement).getUrl();
						if (location != null) {
							locations.add(new StageStreamLocation(namespace + stage.getLabel(), location.toString()));
						}
					}
					DataflowVersionDefinition childFlow = stage.getChildDataflowVersionDefinition();
					if (childFlow != null) {
						locations.addAll(getDataflowStreams(namespace.append(childFlow.getName()), childFlow));
					}
				} catch (MalformedURLException e) {
					if (log.isDebugEnabled()) {
						log.error("Stream location invalid on stage=" + namespace + stage.getLabel());
					}
				} catch (Exception e) {
					log.error("Exception while parsing settings", e);
				}
			}
		}
		
		return locations;
	}
	
}
