/*
 * Pairs a long-running task with the schedule condition that says when to start it; it is a plain
 * holder with no logic, and both fields stay null until set.
 */
package com.pb.spectrum.platform.server.runtime.core.task.impl;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

/**
 * This is a container for tasks that need to exist as remote processes
 * in relatively lightweight mode.
 * 
 */
public class Daemon {
	
	/** Represents the process that runs continuously. */
	private GeneralTask task;
	
	/** When to start the process. */
	private ScheduleCondition scheduleCondition;

	/**
	 * @return the task
	 */
	public GeneralTask getTask() {
		return task;
	}

	/**
	 * @param task the task to set
	 */
	public void setTask(GeneralTask task) {
		// Stores the reference as given, with no copy or validation.
		this.task = task;
	}

	/**
	 * @return the scheduleCondition
	 */
	public ScheduleCondition getScheduleCondition() {
		return scheduleCondition;
	}

	/**
	 * @param scheduleCondition the scheduleCondition to set
	 */
	public void setScheduleCondition(ScheduleCondition scheduleCondition) {
		this.scheduleCondition = scheduleCondition;
	}
	
}
