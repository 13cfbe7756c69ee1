/*
 * Derives Quartz job and trigger keys from a task's id, putting jobs and triggers in two fixed
 * groups. Because a task's job key and trigger key share the same name, SchedulerManagerImpl can
 * locate both from the task alone.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import org.quartz.JobKey;
import org.quartz.TriggerKey;

/**
 * Utility to centralize creation of unique keys for jobs and triggers.
 * 
 */
public class KeyFactory {

	// static strings for naming groupings of Quartz jobs and triggers
    private static final String JOB_GROUP = "Spectrum Job";
    private static final String TRIGGER_GROUP = "Spectrum Trigger";

    /**
	 * Helper method to create unique job keys as long as the task has a unique
	 * id.
	 */
	public JobKey createJobKey(GeneralTask task) throws ScheduleException {
		return new JobKey(createKey(task), JOB_GROUP);
	}

	/**
	 * Helper method to create unique trigger keys as long as the task has a
	 * unique id.
	 */
	public TriggerKey createTriggerKey(GeneralTask task) throws ScheduleException {
		return new TriggerKey(createKey(task), TRIGGER_GROUP);
	}

	/** Helper method to ensure unique key */
	private String createKey(GeneralTask task) throws ScheduleException {
		String id = task.getId();
		// Only a null id is rejected. Any other id is used as the key name unchanged, so two tasks
		// with equal ids get the same job and trigger keys and overwrite each other's schedules.
		if (id == null) {
			throw new ScheduleException("Invalid id found in task " + task.getName());
		}
		return id;
	}
}
