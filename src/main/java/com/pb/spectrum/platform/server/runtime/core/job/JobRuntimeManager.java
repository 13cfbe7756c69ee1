/*
 * Adds operations the runtime uses internally to the public job provider and publisher interfaces:
 * cancelling a job's process in a given phase, building a JobProcessHolder for a job from its
 * options, recording a process flow's status by id, and cleanup.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimePublisher;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;

public interface JobRuntimeManager extends JobRuntimeProvider, JobRuntimePublisher
{
    public void cancelJob(String jobId, String processId, String phase);
    JobProcessHolder createJobProcess(String jobId, JobOptions options)
                    throws JobRuntimeException, ValidationException;
    void setProcessFlow(String flowId, ProcessFlowStatus flow) throws JobRuntimeException;
    void cleanup() throws JobRuntimeException;
}
