/*
 * Runs a maintenance backup by delegating to an injected Backupable. runTask calls backup() and
 * logs any exception and records it in exceptions without rethrowing it. prototype creates a new
 * runner that shares the scheduler manager and the same Backupable instance, but not the task.
 */
package com.pb.spectrum.platform.server.runtime.core.task.backup;

import com.pb.spectrum.platform.server.common.backup.Backupable;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runner for handling Maintenance Backup tasks.
 **/
public class BackupRunner extends GeneralTaskRunner
{
    private static final Log log = LogFactory.getLog(BackupRunner.class);
    private Backupable backupable;
    private GeneralTask task;

    /**
     * Sets the backupable object
     **/
    public void setBackupable(Backupable backupable)
    {
        this.backupable = backupable;
    }

    /**
     * Sets the task
     **/
    public void setTask(GeneralTask task) throws TaskConfigurationException
    {
        this.task = task;
    }

    /**
     * Gets the task
     **/
    public GeneralTask getTask()
    {
        return task;
    }

    /**
     * Runs the backup task
     **/
    public void runTask()
    {
        log.debug("Running maintenance backup task");
        try
        {
            // backupable must be set before runTask. The catch covers every exception raised here,
            // so a backup failure never propagates to the scheduler; it is kept in exceptions.
            backupable.backup();
        }
        catch (Exception e)
        {
            log.error("Exception during backup", e);
            exceptions.add(e);
        }
    }

    /**
     * Creates a copy of this runner
     **/
    public GeneralTaskRunner prototype()
    {
        BackupRunner runner = new BackupRunner();
        runner.setSchedulerManager(schedulerManager);
        runner.setBackupable(backupable);
        return runner;
    }
}
