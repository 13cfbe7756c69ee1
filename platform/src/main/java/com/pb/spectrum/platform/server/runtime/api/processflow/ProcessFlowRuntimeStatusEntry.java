package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The cached state of a running process flow: its status, its activities and queued client files. */
public class ProcessFlowRuntimeStatusEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The process id, the key of the status cache. */
    @Id
    private String id;
    private ProcessFlowRuntimeStatus status;
    private final Map<String, ActivityRuntimeStatus> activities = new LinkedHashMap<String, ActivityRuntimeStatus>();
    private final List<FileResource> clientFileResources = new ArrayList<FileResource>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ProcessFlowRuntimeStatus getStatus() {
        return status;
    }

    public void setStatus(ProcessFlowRuntimeStatus status) {
        this.status = status;
    }

    /** Activities by activity id, in the order they started. */
    public Map<String, ActivityRuntimeStatus> getActivities() {
        return activities;
    }

    public void addActivity(ActivityRuntimeStatus activity) {
        activities.put(activity.getActivityId(), activity);
    }

    public ActivityRuntimeStatus getActivity(String activityId) {
        return activities.get(activityId);
    }

    public void addClientFileResources(Collection<FileResource> fileResources) {
        clientFileResources.addAll(fileResources);
    }

    /** The queued client files; the queue is empty afterwards. */
    public Collection<FileResource> getAndClearClientFileResources() {
        List<FileResource> result = new ArrayList<FileResource>(clientFileResources);
        clientFileResources.clear();
        return result;
    }
}
