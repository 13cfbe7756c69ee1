package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import org.quartz.JobDetail;

/**
 * Builds Quartz JobDetails for a given {@link GeneralTask}
 *
 */
public interface JobDetailFactory {

    /** The key for the task in the stored job data map */
    String TASK_KEY = "task"; //$NON-NLS-1$

    /**
     * Creates the {@link JobDetail} for the given task.
     *
     * @param task the task to run
     * @return the {@link JobDetail}
     */
    JobDetail create(GeneralTask task) throws ScheduleException;
}
