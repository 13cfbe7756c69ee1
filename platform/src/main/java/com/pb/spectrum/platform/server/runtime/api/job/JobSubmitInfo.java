/*
 * Serializable result of a job submission: the new job id plus the client file resources the job
 * uses.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** What a job submission hands back: the job id and the client files the job uses. */
public class JobSubmitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String jobId;
    /**
     * Empty by default, so a job with no client files yields an empty collection, not null; the
     * setter replaces it wholesale.
     */
    private Collection<FileResource> fileResources = new ArrayList<FileResource>();

    public JobSubmitInfo() {
    }

    public JobSubmitInfo(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Collection<FileResource> getFileResources() {
        return fileResources;
    }

    public void setFileResources(Collection<FileResource> fileResources) {
        this.fileResources = fileResources;
    }
}
