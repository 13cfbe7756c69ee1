/*
 * Wraps a GeneralTask whose runnable XML describes a job, parses the job name and options once at
 * construction, and marks the wrapped task as a JOB runnable.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job;

import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskDecorator;

public class JobTask extends GeneralTaskDecorator {
    private String jobName;
    private JobOptions jobOptions;

    public JobTask(GeneralTask task) throws TaskConfigurationException {
        super();
        
        try {
	        // Assigned before parsing because getRunnableXml forwards to this wrapped task.
	        this.task = task;
	        JobUnmarshaller jobUnmarshaller = new JobUnmarshaller(getRunnableXml());
	        jobName = jobUnmarshaller.getJobName();
	        // Both stay null when the runnable XML is null or empty.
	        jobOptions = jobUnmarshaller.getJobOptions();
	        
	        setRunnableType(RunnableType.JOB);
        } catch (MarshallerException me) {
        	throw new TaskConfigurationException(me);
        }
    }

    public String getJobName() {
        return jobName;
    }

    public JobOptions getJobOptions() {
        return jobOptions;
    }
}
