/*
 * The Quartz job that runs once per trigger firing. It runs the runner that JobFactoryImpl
 * injected, which already holds the task, and then records the execution time under the task id
 * read from the job data map. @DisallowConcurrentExecution stops Quartz from running two instances
 * for the same JobDetail at once. Every failure is logged and swallowed, so Quartz never receives
 * a JobExecutionException from here.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.persistence.DatabaseConnectionException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This class represents an implementation of a Quartz Job.
 */
@DisallowConcurrentExecution
public class QuartzJob implements Job
{
	private static final Log log = LogFactory.getLog(QuartzJob.class);

	/**
	 * Task configuration
	 */
	protected TaskConfigurationProvider taskConfigurationProvider;
	/**
	 * Security helper
	 */
	protected SecurityHelper securityHelper;
	/**
	 * Runner
	 */
	protected GeneralTaskRunner taskRunner;

	/**
	 * Returns the task runner pertinent to this job
	 *
	 * @return taskRunner
	 */
	public GeneralTaskRunner getTaskRunner() {
		return taskRunner;
	}

	/**
	 * Sets the task runner for this job
	 *
	 * @param taskRunner - to be executed by this job
	 */
	public void setTaskRunner(GeneralTaskRunner taskRunner) {
		this.taskRunner = taskRunner;
	}

	/**
	 * Set the task's configuration
	 *
	 * @param taskConfigurationProvider - this task's configuration
	 */
	public void setTaskConfigurationProvider(TaskConfigurationProvider taskConfigurationProvider)
	{
		this.taskConfigurationProvider = taskConfigurationProvider;
	}

	/**
	 * Set the task's security helper
	 *
	 * @param taskSecurityHelper - this task's security info
	 */
	public void setSecurityHelper(SecurityHelper taskSecurityHelper)
	{
		this.securityHelper = taskSecurityHelper;
	}

	/**
	 * Quartz will call this method to execute the task. Runs the task and records its execution time;
	 * errors are logged, not rethrown.
	 *
	 * @param jobExecutionContext
	 */
	@SystemMethod
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException
	{
		try {
			// The execution time is recorded only when run returns normally. If run throws,
			// taskExecuted is skipped and the task's last-run time stays unchanged.
			taskRunner.run();
			GeneralTask task = getTask(jobExecutionContext);
			taskConfigurationProvider.taskExecuted(task.getId(), new Date());
		}
		catch (DatabaseConnectionException e) {
			// Database connection failures log only their message; every other Throwable, errors
			// included, is logged with its stack trace.
			log.error("Unable to execute task: " + e.getMessage());
		}
		catch (Throwable e) {
			log.error("Error executing scheduled task", e);
		}
	}

	/**
	 * Returns the task stored in the job's data map.
	 *
	 * @param jobExecutionContext
	 */
	private GeneralTask getTask(JobExecutionContext jobExecutionContext) {

		// Reads the same "task" entry that JobDetailFactoryImpl stored when the job was created.
		JobDataMap jobData = jobExecutionContext.getJobDetail().getJobDataMap();
		return (GeneralTask)jobData.get("task");
	}
}
