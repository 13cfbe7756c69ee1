package com.pb.spectrum.api.product.job;

import java.util.Map;

/** Lets a product run exposed jobs and follow them. */
public interface ProductJobExecutor {
    /** Starts the job with dataflow option values and stage location and schema overrides; returns the job id. */
    String startJob(String jobName, Map<String, String> dataflowOptions, Map<String, String> locationMap,
            Map<String, String> locationSchemaMap) throws ProductJobExecutorException;

    ProductJobExecutionStatus getExecutionState(String jobId) throws ProductJobExecutorException;

    void cancelJob(String jobId, String comment) throws ProductJobExecutorException;

    boolean isComplete(String jobId) throws ProductJobExecutorException;

    void deleteExecutionState(String jobId) throws ProductJobExecutorException;
}
