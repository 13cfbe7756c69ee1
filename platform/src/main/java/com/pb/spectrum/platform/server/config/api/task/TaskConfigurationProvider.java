package com.pb.spectrum.platform.server.config.api.task;

import java.util.Date;

/** The stored tasks, as the scheduler updates them. */
public interface TaskConfigurationProvider {
    /** Records that the task with the given id ran at the given time. */
    void taskExecuted(String taskId, Date executed) throws TaskConfigurationException;
}
