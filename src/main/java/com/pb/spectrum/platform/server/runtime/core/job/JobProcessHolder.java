/*
 * Mutable holder that bundles a job process with the submission info and the status that belong to
 * it. Every field starts null and is set only through its setters, with no checks.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;

public class JobProcessHolder
{
    private JobProcess process;
    private JobSubmitInfo jobInfo;
    private JobStatus jobStatus;

    public JobProcess getProcess()
    {
        return process;
    }

    public void setProcess(JobProcess process)
    {
        this.process = process;
    }

    public JobSubmitInfo getJobInfo()
    {
        return jobInfo;
    }

    public void setJobInfo( JobSubmitInfo jobInfo )
    {
        this.jobInfo = jobInfo;
    }
    
    public void setJobStatus( JobStatus jobStatus )
    {
        this.jobStatus = jobStatus;
    }
    
    public JobStatus getJobStatus()
    {
        return this.jobStatus;
    }

}
