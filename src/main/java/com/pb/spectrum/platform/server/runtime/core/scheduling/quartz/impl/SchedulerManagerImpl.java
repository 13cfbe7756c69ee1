/*
 * Wraps a Quartz Scheduler to add, replace and delete tasks and to look up their next fire times,
 * and exposes start, standby, clear and deleteJob as JMX operations. Adding a task builds a
 * JobDetail through jobDetailFactory and a Trigger through triggerFactory, both keyed by
 * KeyFactory from the task id, so later deletes and lookups need only the task. init starts the
 * scheduler and registers the daemons. Once stop has run, the stopped flag turns every delete into
 * a no-op.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.runtime.api.scheduling.TaskSchedule;
import com.pb.spectrum.platform.server.runtime.core.scheduling.SchedulerManager;
import com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.JobDetailFactory;
import com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.TriggerFactory;
import com.pb.spectrum.platform.server.runtime.core.task.impl.Daemon;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Implementation of SchedulerManager
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=SchedulerManagerService", description = "Scheduler Manager")
public class SchedulerManagerImpl implements SchedulerManager
{
	private static final Log log = LogFactory.getLog(SchedulerManager.class);

	private Scheduler scheduler;//key component of this manager
	
	private JobDetailFactory jobDetailFactory;
	private TriggerFactory triggerFactory;

	private KeyFactory keyFactory = new KeyFactory();

	/**
	 * Daemons are added only when init actually starts the scheduler, and always with replace
	 * false.
	 */
	private List<Daemon> daemons;

	// set once the scheduler is shut down; deletions are skipped from then on
	private boolean stopped;

	/**
	 * Sets the daemons - tasks scheduled whenever the scheduler starts
	 * @param daemons
	 */
	public void setDaemons(List<Daemon> daemons) {
		this.daemons = daemons;
	}
	/**
	 * Sets the job detail factory
	 * @param jobDetailFactory
	 */
	public void setJobDetailFactory(JobDetailFactory jobDetailFactory) {
		this.jobDetailFactory = jobDetailFactory;
	}
	/**
	 * Sets the trigger factory
	 * @param triggerFactory
	 */
	public void setTriggerFactory(TriggerFactory triggerFactory) {
		this.triggerFactory = triggerFactory;
	}
	/**
	 * Sets the Quartz scheduler
	 * @param scheduler
	 */
	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}


	@Override
	public void start() {
		// start and startup both just run init: start serves the SchedulerManager interface,
		// startup serves JMX.
		init();
	}

	@ManagedOperation(description = "Starts the scheduler's threads that fire triggers.  Affects the scheduler on this server only.")
	public void startup() {
		init();
	}

	@Override
	public void stop() {
		// The flag is set before shutdown begins, so deletes that arrive during or after shutdown
		// return at once. shutdown(true) waits for running jobs to complete.
		stopped = true;
		try {
			scheduler.shutdown(true);
			log.info("Stopped");
		} catch (Exception e) {
			// can't complain, we're shutting down
			log.warn(e);
		}
	}

	@ManagedOperation(description = "Temporarily halts the Scheduler's firing of Triggers.  Affects the scheduler on this server only.")
	public void standby() throws SchedulerException {
		try {
			// After standby, calling start or startup restarts firing, because init sees standby
			// mode and starts the scheduler again. The daemons are re-added at that point with
			// replace false.
			scheduler.standby();
		} catch (org.quartz.SchedulerException e) {
			log.debug(e);
			throw new SchedulerException(e);
		}
	}

	@ManagedOperation(description = "Clears (deletes!) all scheduling data in the scheduler repository.  Invoke TaskManagerService.scheduleAllTasks() to reinitialize the repository.  Affects all schedulers!")
	public void clear() throws ScheduleException 
	{
		try {
			// Removes every job and trigger, daemons included. While the scheduler is running and
			// not in standby, startup does not re-add the daemons, because init only logs that the
			// scheduler is already started.
			scheduler.clear();
		}
		catch (org.quartz.SchedulerException e) {
			log.debug(e);
			throw new ScheduleException(e);
		}
	}

	@Override
	public void addTask(TaskSchedule taskSchedule) throws ScheduleException 
	{
		// Whether an existing job is replaced is decided by the schedule's isReplace flag.
		addTask(taskSchedule.getGeneralTask(), taskSchedule.getScheduleCondition(), taskSchedule.isReplace());
	}

	/**
	 * Add the specified task to the scheduler repository if it is runnable. An existing job for the task is
	 * only replaced when replace is set.
	 *
	 * @param task & scheduleCondition
	 * @param replace
	 */
	private void addTask(GeneralTask task, ScheduleCondition schedule, boolean replace) throws ScheduleException {

		try {
			// A task that is not runnable is skipped without an error, and any job already stored
			// for it is left untouched.
			if (isRunnable(task, schedule)) {
				// The job and trigger are built before the existence check. A null id or a bad
				// cron expression therefore throws even when the job exists and replace is false.
				JobDetail job = jobDetailFactory.create(task);

				TriggerKey triggerKey = keyFactory.createTriggerKey(task);
				Trigger trigger = triggerFactory.create(triggerKey, schedule);
				// see if the job is already defined in the scheduler repository
				if (scheduler.checkExists(job.getKey())) {
					// If the job exists and replace is false, nothing changes and the new trigger
					// is discarded.
					if (replace) {
						log.debug("Rescheduling " + task.getName());
						// replace the quartz job only if it's already there
						deleteTask(task);
						scheduleJob(job, trigger);
					}
				} else {
					// it's not there so add it
					log.debug("Scheduling " + task.getName());
					scheduleJob(job, trigger);
				}
			}
		} catch (org.quartz.SchedulerException se) {
			log.debug(se.getMessage(), se);
			throw new ScheduleException(se);
		}
	}
	
	/**
	 * Adds a new quartz job/trigger, adding the job to the scheduler
	 * @param job
	 * @param trigger
	 * @throws SchedulerException 
	 */
	private void scheduleJob(JobDetail job, Trigger trigger) throws org.quartz.SchedulerException 
	{
		// The job and its single trigger are stored in one scheduleJobs call with replace true,
		// which overwrites any job or trigger that has the same keys.
		Set<Trigger> triggers = new HashSet<Trigger>();
		
		triggers.add(trigger);
		
		Map<JobDetail, Set<? extends Trigger>> jobs = new Hashtable<JobDetail, Set<? extends Trigger>>();
		
		jobs.put(job, triggers);
		scheduler.scheduleJobs(jobs, true);
	}

	/**
	 * Delete the specified task from the scheduler repository.
	 *
	 * @param task
	 */
	@Override
	public void deleteTask(GeneralTask task) throws ScheduleException 
	{
// After stop, deleting a task does nothing and throws nothing.
if (stopped) return;
		
		log.debug("Unscheduling " + task.getName());
		
		// The trigger is removed first and the job second. A failure to unschedule is only logged,
		// while a failure to delete the job is thrown as a ScheduleException.
		unscheduleJob (keyFactory.createTriggerKey (task));
		deleteJob (keyFactory.createJobKey (task));
	}

	/** Delete the specified job */
	@ManagedOperation(description = "Delete the specified job, and any associated triggers, from the scheduler repository.  Affects all schedulers!")
	@ManagedOperationParameters({
		@ManagedOperationParameter(description = "Job Name", name = "name"),
		@ManagedOperationParameter(description = "Job Group", name = "group")
	})
	public void deleteJob(String name, String group) throws ScheduleException
	{
		if (stopped) return;
		
		log.debug("Unscheduling " + name);
		// The name and group are used exactly as given. Jobs created by this manager carry the
		// group "Spectrum Job" from KeyFactory.
		deleteJob(new JobKey(name, group));
	}

	private void unscheduleJob(TriggerKey triggerKey) {
		try {
			scheduler.unscheduleJob(triggerKey);
		}
		catch (org.quartz.SchedulerException se) {
			log.debug(se.getMessage(), se);
			// dont escalate, this is normal when rescheduling a job
		}
	}
	/**
	 * deletes a quartz job 
	 * @param jobKey
	 * @throws ScheduleException
	 */
	private void deleteJob(JobKey jobKey) throws ScheduleException {
		try {
			scheduler.deleteJob(jobKey);
		}
		catch (org.quartz.SchedulerException se) {
			log.debug(se.getMessage(), se);
			throw new ScheduleException(se);
		}
	}

	/**
	 * Returns the next time the specified task will run.
	 *
	 * @param task
	 *
	 * @return the next time the specified task will run.
	 *
	 * @throws ScheduleException
	 */
	@Override
	public Date getNextFireTime(GeneralTask task) throws ScheduleException
	{
		Trigger trigger = getTrigger(task);
		
		// One ScheduleException covers three cases: the scheduler is shut down, no trigger exists
		// for the task, or the trigger has no fire times left.
		if ((trigger != null) && (trigger.getNextFireTime() != null)) {
			return trigger.getNextFireTime();
		}
		throw new ScheduleException("Trigger not found for task " + task.getName());
	}

	/**
	 * Starts the scheduler unless it is already running, and schedules the daemons when it is started.
	 */
	private void init() {
		try {
			// If the scheduler is started and not in standby, init only logs. If it was never
			// started, or is in standby, it is started and the daemons are scheduled.
			if (scheduler.isStarted() && ! scheduler.isInStandbyMode()) {
				log.debug("Scheduler already started");
			}
			else {
				scheduler.start();
				log.info("Started");
				
				// schedule the job daemons
				if (daemons != null) {
					for (Daemon daemon : daemons) {
						// replace false means a daemon job that already exists in the store keeps
						// its current trigger.
						addTask(daemon.getTask(), daemon.getScheduleCondition(), false);
					}
				}
			}

			if (log.isDebugEnabled()) {
				SchedulerMetaData metaData = scheduler.getMetaData();
				log.debug(metaData.getSummary());
			}
		}
		catch (Exception e) {
			// Every failure is logged and swallowed. Because the loop sits inside the try, one
			// daemon that fails to add stops the remaining daemons from being added.
			log.error(e);
		}	
	}

	/**
	 * Returns the trigger associated with the specified task.
	 *
	 * @param task
	 *
	 * @return trigger.
	 *
	 * @throws ScheduleException
	 */
	private Trigger getTrigger(GeneralTask task) throws ScheduleException
	{
		try {
			// don't bother asking the scheduler if it's shut down
			if (scheduler.isShutdown()) {
				return null;
			}
			// get the trigger info from the scheduler repository
			TriggerKey key = keyFactory.createTriggerKey(task);
			return scheduler.getTrigger(key);
		} catch (org.quartz.SchedulerException e) {
			throw new ScheduleException("Cannot get trigger from scheduler for task " +  task.getName(), e);
		}
	}


	/* 
	 * Helper method to determine if the given task is runnable, given its scheduler parameters and
	 * execution history.
	 * 
	 */
	private boolean isRunnable(GeneralTask task, ScheduleCondition schedule) throws ScheduleException {
		
		// Returns false for a null schedule or a disabled task. Otherwise it returns true in three
		// cases: the task has never run; its lastRun is set and the start date lies after it; or
		// the repeat count is -1. Example: with lastRun set, an earlier start date and a repeat
		// count of 0, the task is not runnable.
		if ((schedule != null) && task.isEnabled()) {
			// the start date lies after the last run, so the task is due again
			if ((schedule.getStartDate() != null) && (task.getLastRun() != null) && (schedule.getStartDate().after(task.getLastRun()))) {
				return true;
			}
			// repeat count -1 repeats indefinitely; otherwise the task is only scheduled if it never ran
			if ((schedule.getRepeatCount() == -1) || (task.getLastRun() == null)) {
				return true;
			}
		}
		return false;
	}
}
