/*
 * Runs a maintenance archive by delegating to an injected Archivable, and converts an archive
 * interval name into a Quartz cron expression. The runner is configured through setters. runTask
 * calls archive() and logs and records any failure without rethrowing it. prototype builds a
 * fresh runner that shares the scheduler manager and the same Archivable. getSchedule is static and
 * uses no runner state.
 */
package com.pb.spectrum.platform.server.runtime.core.task.archive;

import com.pb.spectrum.platform.server.common.archive.Archivable;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runner for handling Maintenance Archive tasks.
 **/
public class ArchiveRunner extends GeneralTaskRunner
{
    private static final Logger log = LoggerFactory.getLogger(ArchiveRunner.class);
    private Archivable archivable;
    private GeneralTask task;

    /**
     * Sets the archivable object
     **/
    public void setArchivable(Archivable archivable)
    {
        this.archivable = archivable;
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
     * Runs the archive task
     **/
    public void runTask()
    {
        log.debug("Running maintenance archive task");
        try
        {
            // Failures are logged and added to the inherited exceptions list; runTask still
            // returns normally.
            archivable.archive();
        }
        catch (Exception e)
        {
            log.error("Exception during archive", e);
            exceptions.add(e);
        }
    }

    /**
     * Creates a copy of this runner
     **/
    public GeneralTaskRunner prototype()
    {
        ArchiveRunner runner = new ArchiveRunner();
        runner.setSchedulerManager(schedulerManager);
        runner.setArchivable(archivable);
        return runner;
    }

    public static enum ArchiveInterval { HOUR, DAY, WEEK, MONTH }

    /**
     * Matching is case-insensitive, so "week" becomes WEEK and yields midnight every Sunday. A
     * value that is not an interval name, such as "0 30 2 * * ?", makes valueOf throw and is
     * returned unchanged as the user's cron string. A null value throws inside the try and is
     * returned as null.
     */
    public static String getSchedule(String value)
    {
        try {
            ArchiveInterval interval = ArchiveInterval.valueOf(value.toUpperCase());
            switch (interval) {
                case HOUR:
                    // Quartz fields are seconds, minutes, hours, day-of-month, month and
                    // day-of-week, so this fires at second 0, minute 0 of every hour.
                    return "0 0 * * * ?";
                case DAY:
                    return "0 0 0 * * ?"; // use ? because it's impossible to have both for everyday
                case WEEK:
                    return "0 0 0 ? * SUN";
                case MONTH:
                    return "0 0 0 ? * 1L";
            }
        } catch (Exception e) {
            // NTD: ignore -- just let it be user define cron string
            log.debug("Archive will use user define cron entry = " + value);
            return value; 
        }
        return "0 0 0 ? * 1L"; // run at midnight on the last Sunday of the month
    }
}
