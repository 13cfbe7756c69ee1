/*
 * Scheduling contract: addTask takes a task with its condition, while deleteTask and
 * getNextFireTime name the task by its GeneralTask; each may throw ScheduleException.
 */
package com.pb.spectrum.platform.server.runtime.api.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import java.util.Date;

/** Schedules tasks. */
public interface SchedulerProvider {
    void addTask(TaskSchedule taskSchedule) throws ScheduleException;

    void deleteTask(GeneralTask task) throws ScheduleException;

    Date getNextFireTime(GeneralTask task) throws ScheduleException;
}
