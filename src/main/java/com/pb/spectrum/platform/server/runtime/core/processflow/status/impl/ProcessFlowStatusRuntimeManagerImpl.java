/*
 * Keeps the live status of running process flows in an EntityCache keyed by process id and relays
 * lifecycle events to registered listeners. processFlowStarted creates the cache entry,
 * activityStarted and activityCompleted update it under the cache's per-key lock, and
 * processFlowCompleted notifies listeners and then drops the entry. Status lookups read the cache
 * first and fall back to the transaction provider once a flow is no longer cached. Client file
 * resources are queued on the entry by addFileResources and handed out, then cleared, by
 * getClientFiles.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.status.impl;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.api.processflow.ActivityRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeStatusEntry;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessFlowStatusRuntimeManagerImpl implements ProcessFlowStatusRuntimeManager {
    
    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowStatusRuntimeManagerImpl.class);
    
    /**
     * Wrapped with Collections.synchronizedList so that listener registration from several threads
     * does not corrupt the list.
     */
    private List<ProcessFlowListener> processFlowListeners = Collections
            .synchronizedList(new ArrayList<>());

    private EntityCache<String, ProcessFlowRuntimeStatusEntry> statusCache;
    
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    
    public void setProcessFlowListeners(
            List<ProcessFlowListener> listeners) {
        // Replaces rather than appends: the list is cleared first, and a null argument leaves it
        // empty.
        processFlowListeners.clear();
        if (listeners != null) {
            processFlowListeners.addAll(listeners);
        }
    }
    
    public void setProcessFlowStatusCache(EntityCache<String, ProcessFlowRuntimeStatusEntry> cache) {
        this.statusCache = cache;
    }
    
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }

    @Override
    public void addProcessFlowListener(ProcessFlowListener listener) {
        // Null listeners are dropped so the notification loops never call a method on null.
        if (listener != null) {
            processFlowListeners.add(listener);
        }
    }
    
    @Override
    public void removeProcessFlowListener(ProcessFlowListener listener) {
        processFlowListeners.remove(listener);
    }
    
    @Override
    public void processFlowStarted(ProcessFlowStartedEvent startedEvent) {
        
        ProcessFlowRuntimeStatusEntry entry = new ProcessFlowRuntimeStatusEntry();
        // The entry id is the process id, the same key every other method passes to the cache.
        entry.setId(startedEvent.getProcessId());
        
        ProcessFlowRuntimeStatus status = new ProcessFlowRuntimeStatus();
        status.setProcessId(startedEvent.getProcessId());
        status.setProcessFlowId(startedEvent.getProcessFlowId());
        status.setStarted(startedEvent.getTimestamp());
        status.setState(startedEvent.getState().toString());
        status.setStartedByUser(startedEvent.getUser());
        
        entry.setStatus(status);
        
        // The entry is cached before listeners are notified, so it exists even if a listener
        // throws.
        statusCache.put(entry);

        // notify listeners
        for (ProcessFlowListener listener : new ArrayList<>(processFlowListeners)) {
            // A listener exception, such as ProcessFlowRuntimeException from
            // ProcessFlowStatusPersister, skips the remaining listeners and reaches the caller
            // while the entry stays cached.
            listener.processFlowStateChanged(startedEvent);
        }
    }
    
    /**
     * Process flow completed. Notifies the listeners and then removes the status from the cache.
     * 
     * @param completedEvent <code>ProcessFlowCompletedEvent</code>
     */
    @Override
    public synchronized void processFlowCompleted(ProcessFlowCompletedEvent completedEvent) {
        // The finally block removes the entry even when a listener throws, so a completed flow
        // never stays cached; afterwards getProcessFlowStatus answers from the transaction
        // provider.
        try {
            // notify listeners
            for (ProcessFlowListener listener : new ArrayList<>(processFlowListeners)) {
                listener.processFlowStateChanged(completedEvent);
            }    
        } finally {
            statusCache.remove(completedEvent.getProcessId());            
        }
    }
    

    @Override
    public void activityStarted(ActivityStartedEvent activityStartedEvent) {
        
        // add activity status to the list
        String processId = activityStartedEvent.getProcessId();
        
        logger.debug("activity started --> {} locked", processId );
        try {
            // lockAndGet takes the per-process-id lock that the finally block releases;
            // processFlowStarted must have cached the entry first, or addActivity fails on null.
            ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
            
            ActivityRuntimeStatus activityStatus = new ActivityRuntimeStatus();
            activityStatus.setProcessId(activityStartedEvent.getProcessId());
            activityStatus.setActivityId(activityStartedEvent.getActivityId());
            activityStatus.setStarted(activityStartedEvent.getTimestamp());
            activityStatus.setLabel(activityStartedEvent.getLabel());
            activityStatus.setState(activityStartedEvent.getState().toString());
            
            entry.addActivity(activityStatus);

            // The modified entry is written back while the lock is still held, so concurrent
            // updates for the same process id do not overwrite each other.
            statusCache.put(entry);
        } finally {
            statusCache.unlock(processId);
            logger.debug("activity started <-- {} unlocked", processId );
        }

        // notify listeners
        for (ProcessFlowListener listener : new ArrayList<>(processFlowListeners)) {
            listener.activityStateChanged(activityStartedEvent);
        }        
    }

    @Override
    public void activityCompleted(ActivityCompletedEvent activityCompletedEvent) {
        // Reverse order of activityStarted: listeners first, and the finally block records the
        // completion even if a listener throws.
        try {
            // notify listeners
            for (ProcessFlowListener listener : new ArrayList<>(processFlowListeners)) {
                listener.activityStateChanged(activityCompletedEvent);
            }            
        } finally {   
            String processId = activityCompletedEvent.getProcessId();
            logger.debug("activity completed --> {} locked", processId );
            try {
                ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
                
                // An entry already removed by processFlowCompleted, or an unknown activity id, is
                // skipped without error and nothing is written back.
                ActivityRuntimeStatus status = (entry != null) ? entry.getActivity(activityCompletedEvent.getActivityId()) : null;

                if (status != null) {
                    status.setFinished(activityCompletedEvent.getTimestamp());
                    status.setComment(activityCompletedEvent.getActivityId());
                    status.setReturnCode(activityCompletedEvent.getReturnCode());
                    statusCache.put(entry);
                }
            } finally {
                statusCache.unlock(processId);
                logger.debug("activity completed <-- {} unlocked", processId );
            }
        }
    }


    @Override
    public String getState(String processId) {
        // Going through getProcessFlowStatus lets finished flows report their stored state; null
        // comes back only when a cached entry has no status.
        ProcessFlowRuntimeStatus status = getProcessFlowStatus(processId);
        return (status != null) ? status.getState() : null;
    }

    @Override
    public void addFileResources(String processId,
            Collection<FileResource> fileResources) {
        
        logger.debug("add file resources --> {} locked", processId );
        try {
            ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
            
            // Unlike the activity updates, a missing entry is an error here, since files can only
            // be attached to a cached, running flow; the unlock in finally still runs.
            if (entry == null) {
                throw new IllegalStateException("No running process flow with id: " + processId);
            }
            
            // A null fileResources throws NullPointerException here, before the entry is changed.
            logger.debug("addFileResources(): {} -> {}", processId, fileResources.size());
            entry.addClientFileResources(fileResources);
            statusCache.put(entry);            
        } finally {
            statusCache.unlock(processId);
            logger.debug("add file resources <-- {} unlocked", processId );
        }
    }
    
    /**
     * Synchronized on this instance like processFlowCompleted, so a lookup never runs while
     * listeners are being notified of completion and the entry removed.
     */
    @Override
    public synchronized ProcessFlowRuntimeStatus getProcessFlowStatus(String processId) throws ProcessFlowRuntimeException 
    {
        ProcessFlowRuntimeStatusEntry entry = statusCache.get(processId);
        ProcessFlowRuntimeStatus status = null;
        
        if(entry != null) {
            status = entry.getStatus();
        } else {
            // didn't find an entry in our cache, ask the transaction provider
            try {
                // A cache miss is treated as a flow that has left the runtime, and the provider's
                // record is copied field by field; processNum and finished are filled only on this
                // path.
                ProcessFlowStatus pflowStatus = processFlowTransactionProvider.getProcessFlowStatus(processId);
                
                // create a ProcessFlowRuntimeStatus from a ProcessFlowStatus
                status = new ProcessFlowRuntimeStatus();
                
                status.setFinished(pflowStatus.getFinished());
                status.setProcessFlowId(pflowStatus.getProcessFlowId());
                status.setProcessId(processId);
                status.setProcessNum(pflowStatus.getProcessNum());
                status.setStarted(pflowStatus.getStarted());
                status.setStartedByUser(pflowStatus.getStartedBy());
                status.setState(pflowStatus.getState());
            } catch (ProcessFlowTransactionException e) {
                // Wrapped unchecked with the original cause, so an unknown id surfaces as
                // ProcessFlowRuntimeException instead of a null result.
                throw new ProcessFlowRuntimeException(e);
            }
        }
        
        return status;
    }

    @Override
    public Collection<ActivityRuntimeStatus> getActivityStatus(String processId) {
        ProcessFlowRuntimeStatusEntry entry = statusCache.get(processId);
        // Null rather than an empty collection once the flow has left the cache; unlike
        // getProcessFlowStatus there is no fallback to the provider.
        return (entry != null) ? entry.getActivities().values() : null;
    }

    @Override
    public Collection<FileResource> getClientFiles(String processId) {
        Collection<FileResource> clientFiles = null;
        
        logger.debug("get client files --> {} locked", processId );
        try {
            // The entry is stored back after getAndClearClientFileResources so the cleared queue
            // persists, which keeps a later call from returning the same files again.
            ProcessFlowRuntimeStatusEntry entry = statusCache.lockAndGet(processId);
            if (entry != null) {
                // clear resources
                clientFiles = entry.getAndClearClientFileResources();
    
                // update cache
                statusCache.put(entry);
            }
        } finally {
            statusCache.unlock(processId);
            logger.debug("get client files <-- {} unlocked", processId );
        }
        
        // An uncached process or no pending files yields an empty list, never null.
        return (clientFiles != null) ? clientFiles : Collections.emptyList();
    }
}
