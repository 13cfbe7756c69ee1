/*
 * Declares how process flow runs are recorded: a run is created with its definition, then state
 * and activity events, comments and job links update it. It can be read back, listed by query,
 * failed in bulk per agent and removed.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;

import java.util.List;

/** The stored history of process flow runs. */
public interface ProcessFlowTransactionProvider {
    void createProcessFlow(String processId, String name, String agentId, String definitionXml)
            throws ProcessFlowTransactionException;

    ProcessFlowStatus getProcessFlowStatus(String processId) throws ProcessFlowTransactionException;

    /**
     * Returns the runs whose history items the select finds.
     */
    List<ProcessFlowStatus> listProcessFlowStatus(Select select) throws ProcessFlowTransactionException;

    void processFlowStateChanged(ProcessFlowEvent event) throws ProcessFlowTransactionException;

    void activityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException;

    void addComment(String processId, String comment) throws ProcessFlowTransactionException;

    /**
     * The activity must already have been recorded through activityStateChanged, or the
     * implementation throws.
     */
    void addJobActivityStatus(String processId, String activityId, String jobId) throws ProcessFlowTransactionException;

    /** Fails the process flows this agent left running. */
    void cleanupProcessFlows(String agentId) throws ProcessFlowTransactionException;

    /** The stored definition XML of the run. */
    byte[] getSnapshot(String processId) throws ProcessFlowTransactionException;

    void removeProcessFlowStatus(String processId) throws ProcessFlowTransactionException;
}
