/*
 * Watches folders for trigger files. When the configured condition is met, it moves the found
 * files into a working folder and attaches a run-once-now sub-task to the monitored task. Each
 * runTask rebuilds its state from the task's HotFileCondition: one TriggerFileHandler and one
 * ScanDirectory per file setting, all feeding a single shared DeploymentScanner. It then polls
 * twice around a wait and combines handler readiness with the condition's AND or OR operator. Only
 * when the condition is met does it move picked files and build the post task.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.g1.dcg.server.poller.PollerException;
import com.g1.dcg.server.scanner.DeploymentScanner;
import com.g1.dcg.server.scanner.ScanDirectory;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ScheduleFactory;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a "filemonitor" runnable.  The filemonitor task is used to run a sub-task if a set of files appears
 * within a specific time period.  The set of files may be several different files (i.e. wildcards)
 * or simply one specific file.  Once all required files are discovered, the appropriate post processing
 * task is configured to run.  The run on demand task and filename options are updated
 * to include information about the trigger files.
 **/
public class FileMonitorRunner extends GeneralTaskRunner
{
    private static final Log log = LogFactory.getLog(FileMonitorRunner.class);
    private List<TriggerFileHandler> triggerFileHandlers;
    private FileMonitorTask fileMonitorTask;
    private DeploymentScanner deploymentScanner;
    /**
     * Passed to the scanner as the minimum file age and also used to size the wait in poll(). It
     * must be zero or more when runTask starts, because Thread.sleep rejects a negative wait.
     */
    private int minFileMaturity = -1;

    /**
     * Sets the minimal age of the files
     **/
    public void setMinFileMaturity(int minFileMaturity)
    {
        this.minFileMaturity = minFileMaturity;
    }

    /**
     * Sets the task to be run
     **/
    public void setTask(GeneralTask task) throws TaskConfigurationException
    {
        if (task instanceof FileMonitorTask)
        {
            fileMonitorTask = (FileMonitorTask) task;
        }
        else
        {
            // Any other task is wrapped, which parses its runnable XML into a HotFileCondition and
            // may throw TaskConfigurationException.
            fileMonitorTask = new FileMonitorTask(task);
        }
    }

    /**
     * Gets the task that is to be run
     **/
    public GeneralTask getTask()
    {
        return fileMonitorTask;
    }

    /**
     * Runs the task if we can.
     **/
    public void runTask()
    {
        try
        {
            init();
            poll();
            // When the condition is not met the run ends quietly: no files move and no post task
            // is set.
            if (allFilesReady())
            {
                moveFilesToWorkingDirectory();
                initPostTask();
            }
        }
        catch (InterruptedException e)
        {
            // NTD: do nothing... interrupted if thread is 'stopped' by user
        }
        catch (Exception ex)
        {
            log.error("Error monitoring file(s).", ex);
            exceptions.add(ex);
        }
    }

    private void init()
    {
        // Handlers and scanner are replaced on every run, so readiness reflects only what this
        // run's polls see.
        triggerFileHandlers = new ArrayList<TriggerFileHandler>();
        deploymentScanner = new DeploymentScanner();
        deploymentScanner.setMinFileMaturity(minFileMaturity);
        HotFileCondition condition = fileMonitorTask.getCondition();
        for (HotFileConditionFileSetting monitor : condition.getFileSettings())
        {
            // create handler
            TriggerFileHandler handler = new TriggerFileHandler();
            handler.setMinimumFileCount(monitor.getCount());
            triggerFileHandlers.add(handler);

            // initialize Scan Directory
            ScanDirectory sd = new ScanDirectory();
            sd.setDirectoryName(monitor.getMonitorPath());
            sd.setFileFilter(new WildcardFileFilter(monitor.getWildcard()));
            sd.setHandler(handler);
            sd.setDeploymentScanner(deploymentScanner);
            sd.start();
        }
    }

    private void poll() throws PollerException, InterruptedException
    {
        deploymentScanner.poll();
        // Waits twice the maturity in milliseconds between polls, for example 2000 ms for a
        // maturity of 1000. This gives files seen by the first poll time to pass the maturity age
        // before the second poll.
        Thread.sleep(minFileMaturity + minFileMaturity);
        deploymentScanner.poll();
    }

    private boolean allFilesReady()
    {
        boolean isLogicalAnd = "AND".equalsIgnoreCase(fileMonitorTask.getCondition().getLogicOperator());
        // Under AND the result starts true and can only be cleared. Any other operator, including
        // a missing one, is treated as OR: the result starts false and is set by the first ready
        // handler. With no file settings, AND yields true and OR yields false. For handlers that
        // are ready, not ready and ready, AND gives false and OR gives true.
        boolean isReady = isLogicalAnd ? true : false;
        for (TriggerFileHandler handler : triggerFileHandlers)
        {
            if (isLogicalAnd)
            {
                // end with isReady == FALSE if any of them is NOT ready
                isReady &= handler.isReady();
            }
            else
            {
                // end with isReady == TRUE if any of them IS ready
                if (handler.isReady())
                {
                    isReady = true;
                    break;
                }
            }
        }

        if (isReady)
        {
            if (log.isDebugEnabled()) log.debug("All required trigger files found for task " + fileMonitorTask.getName() + ".  Scheduling appropriate sub-task.");
        }
        else
        {
            if (log.isDebugEnabled()) log.debug("All required trigger files not found for task " + fileMonitorTask.getName());
        }

        return isReady;
    }

    private void moveFilesToWorkingDirectory() throws IOException
    {
        for (TriggerFileHandler handler : triggerFileHandlers)
        {
            if ( handler.isPicked() )
            {
                handler.moveFilesTo(fileMonitorTask.getCondition().getWorkingPath());
            }
        }
    }

    private void initPostTask() throws TaskConfigurationException
    {
        // Builds the sub-task from the handlers' source and sink overrides and their executing
        // file sets, then attaches it with a schedule that runs it once immediately.
        Properties options = getControlFileOverrides();
        SubTaskFactory subTaskFactory = new SubTaskFactory(fileMonitorTask, options, getMovedFiles());
        GeneralTask subTask = subTaskFactory.create();
        ScheduleCondition schedule = new ScheduleFactory().createRunOnceNowSchedule();
        fileMonitorTask.setPostTask(subTask);
        fileMonitorTask.setPostSchedule(schedule);
    }

    private Properties getControlFileOverrides()
    {
        Properties properties = new Properties();
        for (TriggerFileHandler handler : triggerFileHandlers)
        {
            Properties sourceSinkOverrides = handler.getSourceSinkPaths();
            // putAll overwrites existing keys, so when two handlers supply the same key, the later
            // handler in setting order wins.
            properties.putAll(sourceSinkOverrides);
        }
        return properties;
    }

    private Set<TriggerFile> getMovedFiles()
    {
        // Files from all handlers are merged into one set, so a file reported by more than one
        // handler appears only once.
        Set<TriggerFile> files = Collections.synchronizedSet(new HashSet<TriggerFile>());
        for (TriggerFileHandler handler : triggerFileHandlers)
        {
            files.addAll(handler.getExecutingFileSet());
        }
        return files;
    }

    /**
     * Creates a copy of this runner.
     **/
    public GeneralTaskRunner prototype()
    {
        FileMonitorRunner runner = new FileMonitorRunner();
        runner.setSchedulerManager(schedulerManager);
        // The copy keeps the scheduler manager and the maturity; handlers and scanner are built
        // anew on each run.
        runner.setMinFileMaturity(minFileMaturity);
        return runner;
    }
}
