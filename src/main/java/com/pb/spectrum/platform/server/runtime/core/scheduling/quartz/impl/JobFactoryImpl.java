/*
 * Quartz calls newJob each time a trigger fires. It builds a fresh QuartzJob, reads the task back
 * from the job data map, chooses the runner registered for the task's runnable type, and gives the
 * job the runner returned by prototype() with the task set on it. The config provider, security
 * helper and schedule manager factory are handed unchanged to every job, so the setters must run
 * before the scheduler fires anything. Any failure while building the job reaches Quartz as a
 * SchedulerException.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ProductScheduleManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.task.callback.CallbackRunner;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * This class represents a factory that handles creation of new QuartzJob.
 * This way we can initialize things like the task runner, task security helper, task config in every new instance of the QuartzJob.
 * 
 */
public class JobFactoryImpl implements JobFactory {

	protected TaskConfigurationProvider taskConfigurationProvider;
	protected SecurityHelper securityHelper;

	private ProductScheduleManagerFactory productScheduleManagerFactory;

	/**
	 * Registered runners serve only as templates: newJob never hands one to a job directly, only
	 * what its prototype() returns.
	 */
	private Map<GeneralTask.RunnableType, GeneralTaskRunner> taskRunners;

	/**
	 * Sets the map that contains all runnable types and their task runners
	 * for basic setup in the QuartzJob
	 * 
	 * @param taskRunners
	 */
	public void setTaskRunners(Map<GeneralTask.RunnableType, GeneralTaskRunner> taskRunners) {
		this.taskRunners = taskRunners;
	}

	/**
	 * Sets task config for basic setup in the QuartzJob
	 * 
	 * @param taskConfigurationProvider
	 */
	public void setTaskConfigurationProvider(TaskConfigurationProvider taskConfigurationProvider) {
		this.taskConfigurationProvider = taskConfigurationProvider;
	}

	/**
	 * sets task securityHelper for basic setup of the QuartzJob
	 * 
	 * @param securityHelper
	 */
	public void setSecurityHelper(SecurityHelper securityHelper) {
		this.securityHelper = securityHelper;
	}

	/**
	 * Sets The productScheduleManagerFactory for use by CallBackRunners
	 * 
	 * @param productScheduleManagerFactory
	 */
	public void setProductScheduleManagerFactory(ProductScheduleManagerFactory productScheduleManagerFactory) {
		this.productScheduleManagerFactory = productScheduleManagerFactory;
	}

	/**
	 * Creates a new QuartzJob, given TriggerFiredBundle and Scheduler
	 * 
	 * @return QuartzJob
	 * @throws SchedulerException
	 */
	@Override
	public Job newJob(TriggerFiredBundle triggerFiredBundle, Scheduler scheduler) throws SchedulerException {
		try {
			QuartzJob job = new QuartzJob();
			JobDataMap jobData = triggerFiredBundle.getJobDetail().getJobDataMap();
			// The cast relies on JobDetailFactoryImpl having stored the task under "task". If the
			// entry is missing, the next line throws, and that failure is wrapped in a
			// SchedulerException below.
			GeneralTask task = (GeneralTask) jobData.get("task");
			GeneralTaskRunner taskRunner = taskRunners.get(task.getRunnableType());
			// A runnable type with no registered runner cannot be run, so the firing is refused.
			if (taskRunner == null) {
				throw new SchedulerException("Unsupported task type: " + task.getRunnableType());
			}
			taskRunner = taskRunner.prototype();
			// Only callback runners receive the schedule manager factory; other runner types never
			// get it.
			if (taskRunner instanceof CallbackRunner) {
				((CallbackRunner)taskRunner).setProductScheduleManagerFactory(productScheduleManagerFactory);
			}
			job.setTaskRunner(taskRunner);
			job.setSecurityHelper(securityHelper);
			job.setTaskConfigurationProvider(taskConfigurationProvider);
			// This goes through getTaskRunner, so it must follow setTaskRunner. Otherwise the task
			// would be set on nothing.
			job.getTaskRunner().setTask(task);
			return job;
		}
		catch (Exception e) {
			// Every failure is wrapped, including the "Unsupported task type" SchedulerException
			// thrown above, which ends up nested inside a second SchedulerException.
			throw new SchedulerException(e);
		}
	}
}
