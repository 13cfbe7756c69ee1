/*
 * Runs a job-type task. It wraps the given task as a JobTask, validates it, submits the named job
 * with its parsed options to the JobRuntimeProvider, and waits on it before returning so the base
 * class can then schedule the post task. The validator, runtime provider and scheduler manager
 * must all be injected before run(); prototype() copies them into a new runner for the next task.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobRunner extends GeneralTaskRunner {
	
	private static final String OBJECT_TYPE = "Task";
	
	private static final Log logger = LogFactory.getLog(JobRunner.class);
	
	/** to execute & monitor the various job types */
    private JobRuntimeProvider jobRuntimeProvider;
	
	/** task to run */
    private JobTask           	jobTask;
    
    /**
     * Must be set before a task runs, because validateJobOptions calls it unconditionally.
     */
    private Validator           validator;
    
	/**
	 * @param validator the validator to set
	 */
	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	/**
	 * Injects the jobruntimeprovider into the task to run jobs.
	 * @param jobRuntimeProvider
	 */
	public void setJobRuntimeProvider(JobRuntimeProvider jobRuntimeProvider) {
		this.jobRuntimeProvider = jobRuntimeProvider;
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner#setTask(com.pb.spectrum.platform.server.config.api.task.GeneralTask)
	 */
	public void setTask(GeneralTask task) throws TaskConfigurationException {
		// A JobTask built by SubTaskFactory is used as is, keeping its post task and schedule. Any
		// other task is wrapped, which parses its runnable XML and throws
		// TaskConfigurationException if that fails.
		if (task instanceof JobTask) {
			jobTask = (JobTask)task;
		} else {
			jobTask = new JobTask(task);
		}
	}
	
	public GeneralTask getTask() {
		return jobTask;
	}

	@Override
	public void runTask() {
		try {
            String schedulerName = jobTask.getName();
            // The audit name is the text before the first pipe, so a name such as Inbox|JOB gives
            // Inbox. Only a null name, or one made solely of pipes that splits to an empty array,
            // falls back to the job name.
            if (schedulerName != null && schedulerName.split("\\|").length > 0) {
                schedulerName = schedulerName.split("\\|")[0];
            } else {
                schedulerName = jobTask.getJobName();
            }
            
            doRunTask(schedulerName);
            
        } catch (Exception ex) {
    		logger.error("Error running job.", ex);
    		
    		// Failures are kept in exceptions rather than rethrown, so run() in the base class
    		// still goes on to its post-task check.
    		exceptions.add(ex);
        }
	}
	
	/**
	 * Validate and run this task.
	 * 
	 * This is a separate method because it is under audit control.
	 * @throws Exception
	 */
	@Audit(
            module="Platform", 
            level=AuditLogger.Level.INFO, 
            event="Execute", 
            exceptionConvertsToError=true, 
            objectId="#name",
            objectType=OBJECT_TYPE)
	public void doRunTask(String name) throws Exception {
		if (logger.isDebugEnabled()) {
            logger.debug("Running task " + jobTask.getName());
        }
		// Validation comes first so a task the validator rejects is never submitted; the exception
		// message is the text of the validation results.
		validateJobOptions();		
        submitJob();
	}
    
    private void validateJobOptions() throws TaskConfigurationException {
        ValidationResults results = validator.validate(jobTask);
        if (!results.isSuccess()) {
            throw new TaskConfigurationException(results.toString());
        }
    }
    
    private void submitJob() throws ValidationException, JobRuntimeException {
        String jobName = jobTask.getJobName();
        JobOptions jobOptions = jobTask.getJobOptions();
        JobSubmitInfo info = jobRuntimeProvider.submitJob(jobName, jobOptions);
        String jobId = info.getJobId();
        // runTask, and so the post-task scheduling in run(), continues only after waitForJob
        // returns.
        jobRuntimeProvider.waitForJob(jobId, 10000L, 0L);
    }
    
    /**
     * Creates a new runner with the same collaborators but no task set.
     */
	public GeneralTaskRunner prototype() {
		// Shares the same collaborator instances with the original; the task and the exceptions
		// list are not carried over.
		JobRunner runner = new JobRunner();
		runner.setSchedulerManager(schedulerManager);
		runner.setJobRuntimeProvider(jobRuntimeProvider);
		runner.setValidator(validator);
		
		return runner;
	}
}
