package com.pb.spectrum.platform.server.transaction.api.job;

import java.io.IOException;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

import java.net.URL;
import java.util.List;
import java.util.Set;

/** The stored history of job runs. */
public interface JobTransactionProvider {
    /** Records a new running job and returns its history number. */
    int createJob(String jobId, String jobName, String agentId, String definitionXml) throws JobTransactionException;

    JobStatus getJob(String jobId) throws JobTransactionException;

    List<JobStatus> listJobs(Select select) throws JobTransactionException, IOException;

    void updateJobProgress(String jobId, long recordsSucceeded, long recordsFailed, long recordsMalformed)
            throws JobTransactionException;

    void updateJobStatus(String jobId, String status, List<String> comments) throws JobTransactionException;

    void addComment(String jobId, String comment) throws JobTransactionException;

    void addProcessFlow(String jobId, ProcessFlowStatus processFlow) throws JobTransactionException;

    /** Fails the jobs this agent left running and returns their ids. */
    List<String> cleanupJobs(AgentRuntimeIdentifier agentId) throws JobTransactionException;

    void registerResourceBundles(String jobId, Set<ResourceBundle> bundles) throws JobTransactionException;

    /** Stores a report the job generated. */
    void addReport(String jobId, ReportRegistration report) throws JobTransactionException;

    URL getResourceBundleLocation(String jobId, String name) throws JobTransactionException;

    /** The stored dataflow XML of the job. */
    byte[] getJobSnapshot(String jobId) throws JobTransactionException;

    void removeJob(String jobId) throws JobTransactionException;
}
