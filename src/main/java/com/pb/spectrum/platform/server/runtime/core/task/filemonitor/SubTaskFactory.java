/*
 * Turns a fired file-monitor condition into a runnable sub-task with a follow-up file task
 * attached. The constructor captures the monitor, the per-stage location overrides and the files
 * that fired, and reads the sub-task XML and runnable type from the monitor's condition. create()
 * builds the optional post-action FileTask, a run-once-now schedule for it, and a copy of the
 * monitor task carrying the sub-task XML. It then wraps that copy in a JobTask or ProcessFlowTask,
 * which holds the post task and schedule for the runner to schedule after the run.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;
import com.pb.spectrum.platform.server.runtime.core.scheduling.ScheduleFactory;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileAction;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileTask;
import com.pb.spectrum.platform.server.runtime.core.task.job.JobTask;
import com.pb.spectrum.platform.server.runtime.core.task.processflow.ProcessFlowTask;

import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubTaskFactory {
    private static final Log    		log    		= LogFactory.getLog(SubTaskFactory.class);
    
    /** The base filemonitor parent task that started the job task */
    private FileMonitorTask fileMonitorTask;
    
    /** Options for any stages of the job that were manually overridden via the FileMonitorTask job data */
    private Properties options;
    
    /** Schedule factory for post actions */
    private ScheduleFactory scheduleFactory = new ScheduleFactory();
    
    /** Storing the files that triggered the filemonitor so that we can do the post action on those files after the process completes */
    private Set<TriggerFile> 			triggerFiles;
    
    private GeneralTask.RunnableType	runnableType;
    
    private String						subTaskXml;
    
    public SubTaskFactory(FileMonitorTask fileMonitorTask, Properties options, Set<TriggerFile> triggerFiles) {
        this.fileMonitorTask = fileMonitorTask;
        this.options = options;
        this.triggerFiles = triggerFiles;
        HotFileCondition condition = fileMonitorTask.getCondition();
        runnableType = condition.getSubTaskRunnableType();
        subTaskXml = condition.getSubTaskXml();
    }
    
    public GeneralTask create() throws TaskConfigurationException {
    	FileTask postActionTask = createPostActionTask();
        ScheduleCondition postActionSchedule = scheduleFactory.createRunOnceNowSchedule();
        GeneralTask subtask = GeneralTask.copy(fileMonitorTask);
        // Gives the sub-task its own random id instead of whatever id the copy carries.
        subtask.setId(UUID.randomUUID().toString());
        subtask.setRunnableXml(subTaskXml);
        // The name is the monitor's name, a pipe, then the runnable type. JobRunner later takes
        // the text before the first pipe, so a monitor named Inbox is audited as Inbox.
        subtask.setName(fileMonitorTask.getName() + "|" + runnableType);

        // if we ever support other sub-task types, this could be factor-ed out.
        if (runnableType == GeneralTask.RunnableType.JOB) {
        	return createJobTask(options, subtask, postActionTask, postActionSchedule);
        } else if (runnableType == GeneralTask.RunnableType.PROCESS) {
        	return createFlowTask(subtask, postActionTask, postActionSchedule);
        } else {
        	// A null runnable type also lands here, since it matches neither branch.
        	throw new TaskConfigurationException("Unsupported sub-task type " + runnableType);
        }
    }
    
    private FileTask createPostActionTask() {
        HotFileCondition condition = fileMonitorTask.getCondition();
        // Returning null here makes the runner's canSchedulePost check fail, so no follow-up is
        // scheduled even though a schedule was still created.
        if (condition.getPostAction() == FileAction.NONE) {
            return null;
        }
        
        FileTask fileTask = new FileTask(condition.getPostAction(), condition.getPostActionPath(), TriggerFile.toFileArray(triggerFiles));
        fileTask.setId(UUID.randomUUID().toString());
        fileTask.setName(fileMonitorTask.getName() + "|" + fileTask.getRunnableType());
        fileTask.setEnabled(true);
        
        return fileTask;
    }
    
    private GeneralTask createFlowTask(GeneralTask parentTask, FileTask postTask, ScheduleCondition postSchedule) throws TaskConfigurationException {
        ProcessFlowTask flowTask = new ProcessFlowTask(parentTask);
        flowTask.setPostTask(postTask);
        flowTask.setPostSchedule(postSchedule);
        return flowTask;
    }
    
    private JobTask createJobTask(Properties options, GeneralTask subTask, FileTask postTask, 
    		ScheduleCondition postSchedule) throws TaskConfigurationException {
    	JobTask jobTask = new JobTask(subTask);
        jobTask.setPostTask(postTask);
        jobTask.setPostSchedule(postSchedule);
        JobOptions jobOptions = jobTask.getJobOptions();
        // Each property name is taken as a stage name and its value as the URL of a new
        // StreamLocation. These are added to the options JobTask parsed from the sub-task XML; an
        // empty Properties leaves those options untouched.
        for (String stage : options.stringPropertyNames()) {
            String path = options.getProperty(stage);
            log.debug("Found source/sink override:  " + stage + "=" + path);
            StreamLocation location = new StreamLocation();
            location.setUrl(path);
            jobOptions.addLocation(stage, location);
        }
        return jobTask;
    }
}
