package com.pb.spectrum.platform.server.runtime.api.job;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;

/** Runs exposed dataflows as jobs. */
public interface JobRuntimeProvider {
    /** Starts the exposed job with the given options; returns at once. */
    JobSubmitInfo submitJob(String jobDefinitionId, JobOptions options) throws ValidationException, JobRuntimeException;

    /** Runs the given dataflow definition as a job; returns at once. */
    JobSubmitInfo submitJobDataflow(DataflowVersionDefinition jobDefinition) throws ValidationException;

    /** Waits until the job ends (true) or the timeout passes (false); a timeout of 0 waits for ever. */
    boolean waitForJob(String jobId, long pollInterval, long timeoutInMillis) throws ValidationException, JobRuntimeException;

    /** The stream locations of the stream stages of the exposed job. */
    List<StageStreamLocation> getJobStreams(String jobName);
}
