/*
 * Decorates a general task with the HotFileCondition that decides when its sub-task may run. The
 * condition is either parsed from the runnable XML or supplied directly.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskDecorator;

/**
 * Decorator for a scheduled file monitoring task.  A file monitor task is used to run
 * a sub-task if a set of files appears within a specific time period.  The set of
 * files may be several different files (i.e. wildcards) or simply one specific file.
 * The sub-task is configured to run after all required files are discovered.
 * The set of trigger files are also read in, as well as any other properties.  These
 * trigger files may be used to set options within the sub-task.
 **/
public class FileMonitorTask extends GeneralTaskDecorator
{
    /**
     * This is null when the runnable XML is null or empty, because the unmarshaller returns null
     * in that case.
     */
    private HotFileCondition condition;

    /**
     * Gets the trigger file info object - this contains the conditions that need
     * to be met in order for the decorated run-on-demand task to be run
     **/
    public HotFileCondition getCondition()
    {
        return this.condition;
    }

    /**
     * Creates a new task decorator for a file monitor task.
     **/
    public FileMonitorTask(GeneralTask task) throws TaskConfigurationException
    {
        this.task = task;
        // Parsing happens at construction, so malformed XML fails here with
        // TaskConfigurationException rather than later at run time.
        condition = new FileMonitorUnmarshaller(getRunnableXml()).unmarshall();
    }

    /**
     * Creates a new task decorator for a file monitor task.
     **/
    public FileMonitorTask(GeneralTask task, HotFileCondition condition)
    {
        this.task = task;
        // No parsing happens here: the condition is used as given, even if it is null.
        this.condition = condition;
    }
}
