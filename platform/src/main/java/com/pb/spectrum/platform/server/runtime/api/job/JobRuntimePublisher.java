/*
 * Pause, resume and cancel commands for a running job, each addressed by job id and job name.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

/** Controls running jobs. */
public interface JobRuntimePublisher {
    void pauseJob(String jobId, String jobName);

    void resumeJob(String jobId, String jobName);

    void cancelJob(String jobId, String jobName);
}
