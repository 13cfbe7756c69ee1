/*
 * Defines the runtime status service for running process flows: callbacks for flow and activity
 * start and completion, status lookups by process id, attaching client file resources to a running
 * flow, and registering listeners that hear of state changes. It extends
 * ProcessFlowStatusRuntimeProvider with these event-driven and listener operations.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.status;

import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.api.processflow.ActivityRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeStatus;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowStatusRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;

import java.util.Collection;

public interface ProcessFlowStatusRuntimeManager extends ProcessFlowStatusRuntimeProvider {

    ProcessFlowRuntimeStatus getProcessFlowStatus(String processId);
    
    Collection<ActivityRuntimeStatus> getActivityStatus(String processId);
    
    void addFileResources(String processId, Collection<FileResource> fileResources);
    
    /**
     * Creates the status a process id is tracked under, so it must come before the activity and
     * file resource calls for that id.
     */
    void processFlowStarted(ProcessFlowStartedEvent startedEvent);
    
    /**
     * After this the flow is no longer tracked at runtime, and status lookups for it depend on the
     * stored record.
     */
    void processFlowCompleted(ProcessFlowCompletedEvent completedEvent);

    void activityStarted(ActivityStartedEvent activityStartedEvent);

    void activityCompleted(ActivityCompletedEvent activityCompletedEvent);

    void addProcessFlowListener(ProcessFlowListener listener);

    void removeProcessFlowListener(ProcessFlowListener listener);

}
