package com.pb.spectrum.platform.server.config.core.task;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;

import java.util.List;

/**
 * The scheduled tasks. Adding, changing or removing a task also schedules or unschedules it;
 * a condition or runnable the scheduler refuses arrives as ScheduleException.
 */
public interface TaskConfigurationManager {

    List<GeneralTask> getAllTasks() throws TaskConfigurationException;

    /** The task of that id, or null. */
    GeneralTask getTask(String id) throws TaskConfigurationException;

    boolean isTaskExist(String name) throws TaskConfigurationException;

    /** Adds a task; the types are the names of GeneralTask's ConditionType and RunnableType. */
    void addTask(String name, String username, String conditionType, String runnableType,
                 String scheduleXml, String runnableXml, boolean enabled)
            throws TaskConfigurationException, ScheduleException;

    void updateTask(GeneralTask task) throws TaskConfigurationException, ScheduleException;

    void removeTask(String id) throws TaskConfigurationException, ScheduleException;
}
