/*
 * Adapts the product-level job API to the server runtime. startJob turns plain string maps into
 * JobOptions and submits them through the job runtime manager. cancelJob goes to the dataflow
 * runtime manager, and the status, completion and delete calls read or remove records through the
 * job transaction provider. All three collaborators are injected through setters and must be set
 * before any call. Every failure is rethrown as ProductJobExecutorException carrying only the
 * original message, and the full exception is logged only at debug level.
 */
package com.pb.spectrum.platform.server.runtime.core.job.executor.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobExecutorImpl implements ProductJobExecutor
{
	private static final Log log = LogFactory.getLog(JobExecutorImpl.class);

	/**
	 * The instance of the job runtime manager.
	 */
	private JobRuntimeManager jobRuntimeManager;

	/**
	 * The instance of the dataflow runtime manager.
	 */
	private DataflowRuntimeManager dataflowRuntimeManager;

	/**
	 * The instance of the job transaction provider.
	 */
	private JobTransactionProvider jobTransactionProvider;

	/**
	 * Set the instance of the job runtime manager.
	 * 
	 * @param jobRuntimeManager
	 */
	public void setJobRuntimeManager(JobRuntimeManager jobRuntimeManager)
	{
		this.jobRuntimeManager = jobRuntimeManager;
	}

	/**
	 * Set the instance of the dataflow runtime manager.
	 * 
	 * @param dataflowRuntimeManager
	 */
	public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager)
	{
		this.dataflowRuntimeManager = dataflowRuntimeManager;
	}

	/**
	 * Set the instance of the job transaction provider
	 * 
	 * @param jobTransactionProvider
	 */
	public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider)
	{
		this.jobTransactionProvider = jobTransactionProvider;
	}

	/**
	 * Returns the job id assigned on submission. Both maps are keyed by stage name, and each URL
	 * becomes a StreamLocation added as a location or as a location schema. Null or empty maps are
	 * skipped, and dataflowOptions are passed on as given.
	 */
	public String startJob(String jobName, Map<String, String> dataflowOptions, Map<String, String> locationMap, Map<String, String> locationSchemaMap) throws ProductJobExecutorException
	{

		try
		{

			JobOptions options = new JobOptions();
			options.setDataflowOptions(dataflowOptions);

			if (locationMap != null && !locationMap.isEmpty())
			{
				for (String stageName : locationMap.keySet())
				{
					StreamLocation location = new StreamLocation();
					String url = locationMap.get(stageName);
					if (url.startsWith("esclient"))
						throw new Exception("Unsupported location protocol esclient");

					location.setUrl(url);
					options.addLocation(stageName, location);
				}
			}

			if (locationSchemaMap != null && !locationSchemaMap.isEmpty())
			{
				for (String stageName : locationSchemaMap.keySet())
				{
					StreamLocation location = new StreamLocation();
					String url = locationSchemaMap.get(stageName);
					// Schema URLs are rejected the same way as locations.
					if (url.startsWith("esclient"))
						throw new Exception("Unsupported location schema protocol esclient");

					location.setUrl(url);
					options.addLocationSchema(stageName, location);
				}
			}

			// Submission happens only after every URL in both maps has been checked.
			JobSubmitInfo jobSubmitInfo = jobRuntimeManager.submitJob(jobName, options);
			return jobSubmitInfo.getJobId();
		}
		catch (Exception e)
		{
			// Only the message survives the rethrow, so the cause and stack trace can be seen only
			// when debug logging is on.
			if (log.isDebugEnabled())
				log.debug(e);

			throw new ProductJobExecutorException(e.getMessage());
		}
	}

	/**
	 * Returns null when the provider has no record for the id, whereas isComplete throws in that
	 * case. Otherwise it copies each field of the stored JobStatus, and the stored number becomes
	 * the job history id.
	 */
	public ProductJobExecutionStatus getExecutionState(String jobId) throws ProductJobExecutorException
	{
		try
		{
			JobStatus jobStatus = jobTransactionProvider.getJob(jobId);
			if (jobStatus == null)
				return null;

			ProductJobExecutionStatus status = new ProductJobExecutionStatus();
			status.setComments(jobStatus.getComments());
			status.setFinished(jobStatus.getFinished());
			status.setJobHistoryId(jobStatus.getNum());
			status.setJobName(jobStatus.getName());
			status.setJobId(jobStatus.getId());
			status.setRecordsFailed(jobStatus.getRecordsFailed());
			status.setRecordsMalformed(jobStatus.getRecordsMalformed());
			status.setRecordsProcessed(jobStatus.getRecordsProcessed());
			status.setRecordsSucceeded(jobStatus.getRecordsSucceeded());
			status.setStarted(jobStatus.getStarted());
			status.setStatus(jobStatus.getStatus());
			status.setUserName(jobStatus.getUser());

			return status;
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
				log.debug(e);

			throw new ProductJobExecutorException(e.getMessage());
		}
	}

	public void cancelJob(String jobId, String comment) throws ProductJobExecutorException
	{
		try
		{
			// The default comment names the logged-in user. Only a non-null, non-empty comment
			// replaces it, so an empty string still gives the default.
			String s = "Cancelled by " + SecurityHelper.getLoggedInUsername();
			if (comment != null && comment.length() != 0)
				s = comment;

			// Cancellation goes to the dataflow runtime manager with the job id, not to the job
			// runtime manager.
			dataflowRuntimeManager.cancelDataflow(jobId, s);

		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
				log.debug(e);

			throw new ProductJobExecutorException(e.getMessage());
		}

	}

	/**
	 * Unlike getExecutionState, a missing record is an error here.
	 */
	public boolean isComplete(String jobId) throws ProductJobExecutorException
	{
		try
		{
			JobStatus jobStatus = jobTransactionProvider.getJob(jobId);
			if (jobStatus == null)
				throw new Exception("Cannot find job status.");

			// Only "running" and "paused" count as unfinished, so any other status string,
			// including one this method does not recognise, is reported as complete.
			if ("running".equals(jobStatus.getStatus()) || "paused".equals(jobStatus.getStatus()))
				return false;

			return true;

		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
				log.debug(e);

			throw new ProductJobExecutorException(e.getMessage());
		}
	}

	public void deleteExecutionState(String jobId) throws ProductJobExecutorException
	{
		try
		{
			// Only JobTransactionException is wrapped, and other runtime exceptions from removeJob
			// reach the caller unchanged.
			jobTransactionProvider.removeJob(jobId);
		}
		catch (JobTransactionException e)
		{
			if (log.isDebugEnabled())
				log.debug(e);

			throw new ProductJobExecutorException(e.getMessage());
		}

	}

}
