/*
 * Keeps each process flow run as an ExecutionHistoryItem persisted to the transaction store, plus
 * an in-memory Run keyed by process id that holds the agent and definition snapshot.
 * createProcessFlow must come first. Flow and activity events then change the item's status, user,
 * finish time and activity list in place, and addJobActivityStatus links job activities
 * afterwards. Reads copy the item into a ProcessFlowStatus, and listing runs a store query, then
 * keeps only items with a Run. All map access and the run counter are guarded by this object's
 * monitor.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The process flow runs, kept in memory: each run is an ExecutionHistoryItem (type "processflow")
 * in the transaction store, which history queries select from, with its activities; the agent and
 * the definition snapshot only this store keeps. States are flow status names ("running" ...).
 */
public class ProcessFlowTransactionProviderImpl implements ProcessFlowTransactionProvider {

    /**
     * The type every item created here carries.
     */
    static final String PROCESS_FLOW = "processflow";
    private static final String READY = "ready";
    private static final String FAILED = "failed";
    private static final String JOB_ACTIVITY = "Job";

    private EntityManager entityManager;
    /**
     * A plain long; every increment happens in a synchronized method, and the first run gets 1.
     */
    private long lastNumber;
    /**
     * Process id to run, used only under this object's monitor.
     */
    private final Map<String, Run> runs = new HashMap<String, Run>();

    private static class Run {
        ExecutionHistoryItem item;
        String agentId;
        byte[] snapshot;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public synchronized void createProcessFlow(String processId, String name, String agentId, String definitionXml)
            throws ProcessFlowTransactionException {
        // Unlike the job provider, a repeated id is refused instead of replacing the earlier run.
        if (runs.containsKey(processId)) {
            throw new ProcessFlowTransactionException("Process flow run [" + processId + "] already exists");
        }
        ExecutionHistoryItem item = new ExecutionHistoryItem();
        item.setId(processId);
        item.setItemID(String.valueOf(++lastNumber));
        item.setName(name);
        // This user may later be replaced by a flow event that carries one.
        item.setUser(new ExecutionHistoryItem.User(SecurityHelper.getLoggedInUsername()));
        item.setType(new ExecutionHistoryItem.ItemType(PROCESS_FLOW));
        item.setStatus(new ExecutionHistoryItem.Status(READY));
        item.setStarted(new Date());
        Run run = new Run();
        run.item = item;
        run.agentId = agentId;
        run.snapshot = definitionXml == null ? null : definitionXml.getBytes(StandardCharsets.UTF_8);
        runs.put(processId, run);
        entityManager.persist(item);
    }

    @Override
    public synchronized ProcessFlowStatus getProcessFlowStatus(String processId) throws ProcessFlowTransactionException {
        // An unknown id throws rather than returning null.
        return status(run(processId));
    }

    @Override
    public List<ProcessFlowStatus> listProcessFlowStatus(Select select) throws ProcessFlowTransactionException {
        // The store query runs outside the lock; items with no Run here are dropped, and the
        // query's order is kept.
        List<ExecutionHistoryItem> items = entityManager.<ExecutionHistoryItem>createQuery(select).execute().asList();
        List<ProcessFlowStatus> statuses = new ArrayList<ProcessFlowStatus>();
        synchronized (this) {
            for (ExecutionHistoryItem item : items) {
                Run run = runs.get(item.getId());
                if (run != null) {
                    statuses.add(status(run));
                }
            }
        }
        return statuses;
    }

    @Override
    public synchronized void processFlowStateChanged(ProcessFlowEvent event) throws ProcessFlowTransactionException {
        ExecutionHistoryItem item = run(event.getProcessId()).item;
        // The event's state string is stored as is, with no case change or check.
        item.setStatus(new ExecutionHistoryItem.Status(event.getState()));
        // A user on the event replaces the stored one; an event without a user leaves it
        // unchanged.
        if (event.getUser() != null) {
            item.setUser(new ExecutionHistoryItem.User(event.getUser()));
        }
        // Only a completion event sets the finish time, taken from the event rather than the
        // clock; cleanupProcessFlows treats a run with a finish time as finished.
        if (event instanceof ProcessFlowCompletedEvent) {
            item.setFinished(event.getTimestamp());
        }
    }

    @Override
    public synchronized void activityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException {
        ExecutionHistoryItem item = run(event.getProcessId()).item;
        ActivityStatus activity = activity(item, event.getActivityId());
        // The first event for an activity id adds the activity, with that event's timestamp as its
        // start; later events update the same entry.
        if (activity == null) {
            activity = new ActivityStatus();
            activity.setActivityId(event.getActivityId());
            activity.setStarted(event.getTimestamp());
            item.getActivitiesStatus().add(activity);
        }
        // Label and state follow the latest event.
        activity.setLabel(event.getLabel());
        activity.setState(event.getState());
        // A completion event also records the return code and the finish time.
        if (event instanceof ActivityCompletedEvent) {
            activity.setReturnCode(((ActivityCompletedEvent) event).getReturnCode());
            activity.setFinished(event.getTimestamp());
        }
    }

    @Override
    public synchronized void addComment(String processId, String comment) throws ProcessFlowTransactionException {
        run(processId).item.getComments().add(comment);
    }

    /** Marks the activity as a job activity whose run is the job of that id. */
    @Override
    public synchronized void addJobActivityStatus(String processId, String activityId, String jobId)
            throws ProcessFlowTransactionException {
        // The activity must already exist from an activity event, so calling this before
        // activityStateChanged throws.
        ActivityStatus activity = activity(run(processId).item, activityId);
        if (activity == null) {
            throw new ProcessFlowTransactionException("Process flow run [" + processId + "] has no activity [" + activityId + "]");
        }
        activity.setActivityType(JOB_ACTIVITY);
        activity.setActivityStatusId(jobId);
    }

    @Override
    public synchronized void cleanupProcessFlows(String agentId) throws ProcessFlowTransactionException {
        for (Run run : runs.values()) {
            ExecutionHistoryItem item = run.item;
            // agentId must not be null, since equals is called on it; a run counts as left running
            // when it has no finish time, whatever its state.
            if (agentId.equals(run.agentId) && item.getFinished() == null) {
                item.setStatus(new ExecutionHistoryItem.Status(FAILED));
                item.setFinished(new Date());
                // Nothing is returned, unlike the job cleanup, which lists the ids it failed.
                item.getComments().add("The server stopped while the process flow ran");
            }
        }
    }

    @Override
    public synchronized byte[] getSnapshot(String processId) throws ProcessFlowTransactionException {
        Run run = runs.get(processId);
        // Returns null for an unknown id, and otherwise the stored array itself.
        return run == null ? null : run.snapshot;
    }

    @Override
    public synchronized void removeProcessFlowStatus(String processId) throws ProcessFlowTransactionException {
        // Throws for an unknown id before the map is touched.
        entityManager.remove(run(processId).item);
        runs.remove(processId);
    }

    private Run run(String processId) throws ProcessFlowTransactionException {
        Run run = runs.get(processId);
        if (run == null) {
            throw new ProcessFlowTransactionException("Process flow run [" + processId + "] does not exist");
        }
        return run;
    }

    /**
     * Linear search that returns the first activity with that id, or null.
     */
    private static ActivityStatus activity(ExecutionHistoryItem item, String activityId) {
        for (ActivityStatus activity : item.getActivitiesStatus()) {
            if (activity.getActivityId().equals(activityId)) {
                return activity;
            }
        }
        return null;
    }

    private static ProcessFlowStatus status(Run run) {
        ExecutionHistoryItem item = run.item;
        ProcessFlowStatus status = new ProcessFlowStatus();
        status.setId(item.getId());
        status.setProcessNum(Long.parseLong(item.getItemID()));
        // The history item's name goes into processFlowId.
        status.setProcessFlowId(item.getName());
        status.setAgentId(run.agentId);
        status.setStartedBy(item.getUser() == null ? null : item.getUser().getName());
        status.setState(item.getStatus().getState().getValue());
        status.setStarted(item.getStarted());
        status.setFinished(item.getFinished());
        status.setComments(new ArrayList<String>(item.getComments()));
        // The list is new but holds the stored ActivityStatus objects, so later events show
        // through a status already returned.
        status.setActivitiesStatus(new ArrayList<ActivityStatus>(item.getActivitiesStatus()));
        return status;
    }
}
