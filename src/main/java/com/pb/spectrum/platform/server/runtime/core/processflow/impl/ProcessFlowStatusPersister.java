/*
 * Passes process flow and activity state changes, and comments on a process flow, to a
 * ProcessFlowTransactionProvider, and is itself a ProcessFlowListener. Each method logs at debug
 * level, delegates the call unchanged and rethrows the checked ProcessFlowTransactionException as
 * an unchecked ProcessFlowRuntimeException. The provider must be set through its setter before any
 * event or comment arrives.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessFlowStatusPersister implements ProcessFlowListener {
    
    private static Log log = LogFactory.getLog(ProcessFlowStatusPersister.class);
    
    /**
     * Null until the setter runs; every method dereferences it, so an event delivered before
     * injection throws NullPointerException.
     */
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }
    
    @Override
    public void activityStateChanged(ActivityEvent event) {
        // The guard avoids building the message string from the event when debug logging is off.
        if(log.isDebugEnabled()) log.debug("activityStateChanged(" + event + ")");
        try {
            processFlowTransactionProvider.activityStateChanged(event);
        } catch (ProcessFlowTransactionException e) {
            // Wrapping keeps the cause, and the unchecked exception propagates to whoever
            // dispatched the event, stopping any listeners after this one in that loop.
            throw new ProcessFlowRuntimeException(e);
        }
    }

    @Override
    public void processFlowStateChanged(ProcessFlowEvent event) {
        if(log.isDebugEnabled()) log.debug("processFlowStateChanged(" + event + ")");
        try {
            processFlowTransactionProvider.processFlowStateChanged(event);
        } catch (ProcessFlowTransactionException e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    /**
     * Adds a comment on a processflow.
     * 
     * @param processId
     * @param comment
     */
    public void addComment(String processId, String comment) {
        if(log.isDebugEnabled()) log.debug("addComment(" + processId + ", " + comment + ")");
        try {
            processFlowTransactionProvider.addComment(processId, comment);
        } catch (ProcessFlowTransactionException e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    
}
