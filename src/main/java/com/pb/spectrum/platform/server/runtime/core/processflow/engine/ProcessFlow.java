/*
 * run drives the flow on the calling thread. It applies every stream visitor to every activity,
 * calls setup on each activity, queues the activities that have no incoming transitions and waits
 * until no queued task remains. Each queued task runs one activity, reports its start and end to
 * the status manager, and then decides its outgoing transitions, which may schedule the next
 * activities or mark them dead. All shared run state is guarded by one lock, whose notifyAll wakes
 * the waiting run. Teardown runs for each activity whose setup returned, and the final state is
 * then reported.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityException;
import com.g1.dcg.stage.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.datasource.stream.StreamActivityVisitor;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runnable process flow: starts the activities without incoming transitions, then decides each
 * finished activity's outgoing transitions (conditional, unconditional, otherwise; XOR/AND split
 * and join) and skips activities whose incoming transitions are all dead. A failed activity fails
 * the flow unless one of its conditional or otherwise transitions is taken.
 */
public class ProcessFlow implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ProcessFlow.class);

    /**
     * State strings written to ProcessFlowStatus and ActivityStatus; followTransitions also passes
     * the state to conditions as the status variable.
     */
    public static final String RUNNING = "running";
    public static final String SUCCEEDED = "succeeded";
    public static final String FAILED = "failed";
    public static final String CANCELLED = "cancelled";

    private final String name;
    private final ExecutionQueue queue;
    private final ProcessFlowStatusRuntimeManager statusManager;
    /**
     * setActivities replaces this with a copy, so later changes to the caller's list do not reach
     * the flow. The activities must be set before joinActivities and run.
     */
    private List<Activity> activities = new ArrayList<Activity>();
    private final List<StreamActivityVisitor> visitors = new ArrayList<StreamActivityVisitor>();
    /**
     * A concurrent map, so registerInterface and getInterface may be called from different threads
     * without taking the lock.
     */
    private final Map<Class<?>, Object> interfaces = new ConcurrentHashMap<Class<?>, Object>();
    private String user;
    private String processId;
    private File outputDir;

    /**
     * One monitor for all the mutable run state below, and for the wait on pending in run.
     */
    private final Object lock = new Object();
    /** Per transition: true when taken, false when dead; absent while undecided. */
    private final Map<Transition, Boolean> decided = new HashMap<Transition, Boolean>();
    /**
     * Holds activities already scheduled or declared dead. schedule adds to it, so an activity
     * reached twice, for example by two taken transitions into an XOR join, still starts only
     * once.
     */
    private final Set<Activity> started = new HashSet<Activity>();
    /**
     * Holds the activities currently inside execute; cancel calls stop on a copy of this set.
     */
    private final Set<Activity> running = new HashSet<Activity>();
    /**
     * The number of tasks scheduled but not yet finished; run leaves its wait only when this is
     * zero.
     */
    private int pending;
    private boolean failed;
    private boolean stopped;
    private final List<String> comments = new ArrayList<String>();

    public ProcessFlow(String name, ExecutionQueue queue, ProcessFlowStatusRuntimeManager statusManager) {
        this.name = name;
        this.queue = queue;
        this.statusManager = statusManager;
    }

    /** The process flow's name. */
    public String getId() {
        return name;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = new ArrayList<Activity>(activities);
    }

    /** Joins the activities with the given ids by the transition. */
    public void joinActivities(Transition transition, String fromId, String toId) {
        // The lookup is a linear scan, so setActivities must run first; otherwise both ends are
        // unknown and this throws.
        Activity from = findActivity(fromId);
        Activity to = findActivity(toId);
        if (from == null || to == null) {
            throw new IllegalArgumentException("Transition " + transition.getId() + " joins unknown activity "
                    + (from == null ? fromId : toId));
        }
        transition.setFrom(from);
        transition.setTo(to);
        from.getOutgoing().add(transition);
        to.getIncoming().add(transition);
    }

    private Activity findActivity(String id) {
        for (Activity activity : activities) {
            // A null id matches nothing, so a transition with a null end is rejected.
            if (id != null && id.equals(activity.getId())) {
                return activity;
            }
        }
        return null;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    public void registerInterface(Class<?> type, Object implementation) {
        interfaces.put(type, implementation);
    }

    public Object getInterface(Class<?> type) {
        return interfaces.get(type);
    }

    public void addVisitor(StreamActivityVisitor visitor) {
        visitors.add(visitor);
    }

    /** Stops the running activities and starts no more; the flow ends cancelled. */
    public void stop(String byUser) {
        cancel("Cancelled by " + byUser);
    }

    /** Like stop, for the server's shutdown. */
    public void abort(String reason) {
        cancel(reason);
    }

    /**
     * Only the first stop or abort records its reason and stops activities. Template stop calls
     * run after the lock is released.
     */
    private void cancel(String reason) {
        List<Activity> toStop;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            stopped = true;
            comments.add(reason);
            // The copy is taken under the lock because activity threads add to and remove from
            // running.
            toStop = new ArrayList<Activity>(running);
        }
        log.info("Process flow {} ({}): {}", name, processId, reason);
        // Each stop is attempted; a failure is logged and the remaining activities are still
        // stopped.
        for (Activity activity : toStop) {
            try {
                activity.getTemplate().stop();
            } catch (ActivityException e) {
                log.warn("Could not stop activity " + activity.getLabel(), e);
            }
        }
    }

    /** Comments gathered during the run (stop reasons, failures). */
    public List<String> getComments() {
        synchronized (lock) {
            return new ArrayList<String>(comments);
        }
    }

    @Override
    public void run() {
        ProcessFlowStatus flowStatus = new ProcessFlowStatus();
        flowStatus.setId(processId);
        flowStatus.setProcessFlowId(name);
        flowStatus.setStartedBy(user);
        flowStatus.setStarted(new Date());
        flowStatus.setState(RUNNING);
        // Registered before any activity is visited or set up, so activities can look up the
        // flow's status through getInterface.
        registerInterface(ProcessFlowStatus.class, flowStatus);

        statusManager.processFlowStarted(new ProcessFlowStartedEvent(processId, name, user, RUNNING));
        List<Activity> setUp = new ArrayList<Activity>();
        try {
            for (StreamActivityVisitor visitor : visitors) {
                for (Activity activity : activities) {
                    visitor.visit(activity);
                }
            }
            // Only activities whose setup returned go into setUp, so the finally block tears down
            // exactly those. A setup failure ends the loop, and the later activities are neither
            // set up nor torn down.
            for (Activity activity : activities) {
                activity.getTemplate().setup();
                setUp.add(activity);
            }
            List<Activity> first = new ArrayList<Activity>();
            for (Activity activity : activities) {
                if (activity.getIncoming().isEmpty()) {
                    first.add(activity);
                }
            }
            // A non-empty flow in which every activity has an incoming transition has no entry
            // point. It fails, nothing is scheduled, pending stays zero and the wait below returns
            // at once.
            if (first.isEmpty() && !activities.isEmpty()) {
                fail("Process flow " + name + " has no activity to start with");
            }
            for (Activity activity : first) {
                schedule(activity);
            }
            // pending cannot reach zero too early: a task schedules its successors, raising
            // pending, before its own finally lowers it.
            synchronized (lock) {
                while (pending > 0) {
                    lock.wait();
                }
            }
        } catch (ValidationException e) {
            // The results come from a ValidationException thrown by a visitor or by setup.
            fail("Activity setup failed: " + e.getResults());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the flow cancelled; tasks still queued find
            // stopped set and return without running.
            Thread.currentThread().interrupt();
            cancel("Process flow interrupted");
        } catch (Exception e) {
            log.error("Process flow " + name + " failed", e);
            fail(e.toString());
        } finally {
            // A failing teardown is logged and the remaining teardowns still run.
            for (Activity activity : setUp) {
                try {
                    activity.getTemplate().teardown();
                } catch (RuntimeException e) {
                    log.warn("Teardown of activity " + activity.getLabel() + " failed", e);
                }
            }
            // Computed after teardown, so a stop that arrives during teardown still makes the
            // result cancelled.
            String state = finalState();
            flowStatus.setState(state);
            flowStatus.setFinished(new Date());
            flowStatus.setComments(getComments());
            statusManager.processFlowCompleted(new ProcessFlowCompletedEvent(processId, name, user, state));
        }
    }

    private String finalState() {
        synchronized (lock) {
            // Cancelled wins over failed, and failed over succeeded; for example, a flow that
            // failed and was then stopped ends cancelled.
            return stopped ? CANCELLED : failed ? FAILED : SUCCEEDED;
        }
    }

    private void fail(String comment) {
        synchronized (lock) {
            failed = true;
            comments.add(comment);
        }
    }

    private void schedule(final Activity activity) {
        synchronized (lock) {
            // Nothing new starts once the flow has failed or stopped. started.add returns false
            // for an activity already scheduled, so scheduling it again does nothing.
            if (failed || stopped || !started.add(activity)) {
                return;
            }
            // Raised before the task is queued, so run's wait cannot see zero while the task is
            // still to come.
            pending++;
        }
        try {
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runActivity(activity);
                    } finally {
                        synchronized (lock) {
                            pending--;
                            lock.notifyAll();
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            // If the queue rejects the task, the count is undone and waiters are woken so run does
            // not wait forever. The activity stays in started, so it is not retried.
            synchronized (lock) {
                pending--;
                lock.notifyAll();
            }
            fail("Could not start activity " + activity.getLabel() + ": " + e);
        }
    }

    private void runActivity(Activity activity) {
        synchronized (lock) {
            // A task queued before a failure or stop still gets here; it returns without running,
            // and the finally in schedule still lowers pending.
            if (failed || stopped) {
                return;
            }
            running.add(activity);
        }
        ActivityStatus activityStatus = new ActivityStatus();
        activityStatus.setActivityId(activity.getId());
        activityStatus.setLabel(activity.getLabel());
        activityStatus.setStarted(new Date());
        activityStatus.setState(RUNNING);
        activity.getContext().registerInterface(ActivityStatus.class, activityStatus);

        statusManager.activityStarted(new ActivityStartedEvent(processId, activity.getId(), activity.getLabel(), RUNNING));
        long returnCode;
        String state;
        try {
            returnCode = activity.getTemplate().execute(activity.getContext());
            // A return code of 0 means succeeded, a negative one cancelled and a positive one
            // failed. For example, 2 gives failed, and conditions see returnCode 2.
            state = returnCode == 0 ? SUCCEEDED : returnCode < 0 ? CANCELLED : FAILED;
        } catch (Exception e) {
            log.error("Activity " + activity.getLabel() + " of process flow " + name + " failed", e);
            // An exception counts as return code 1, or as cancelled if the flow was already
            // stopped, so a condition such as returnCode != 0 can still route around it.
            returnCode = 1;
            state = isStopped() ? CANCELLED : FAILED;
            // the activity's transitions decide whether the failure fails the flow
            synchronized (lock) {
                comments.add("Activity " + activity.getLabel() + " failed: " + e.getMessage());
            }
        } finally {
            synchronized (lock) {
                running.remove(activity);
            }
        }
        activityStatus.setReturnCode(returnCode);
        activityStatus.setState(state);
        activityStatus.setFinished(new Date());
        statusManager.activityCompleted(new ActivityCompletedEvent(processId, activity.getId(), activity.getLabel(), state, returnCode));

        // Once the flow has failed, a failed activity's transitions are not followed. Other
        // outcomes still record their decisions, but schedule then starts nothing.
        if (!FAILED.equals(state) || !isFailed()) {
            followTransitions(activity, returnCode, state);
        }
    }

    private boolean isStopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    private boolean isFailed() {
        synchronized (lock) {
            return failed;
        }
    }

    private void followTransitions(Activity activity, long returnCode, String state) {
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        context.put("returnCode", returnCode);
        context.put("status", state);

        // conditional means the activity has a conditional or otherwise transition. rescued means
        // one of those was taken. A non-zero return code fails the flow unless some transition
        // rescued it.
        boolean conditional = false;
        boolean rescued = false;
        Map<Transition, Boolean> choice = new LinkedHashMap<Transition, Boolean>();
        boolean anyTaken = false;
        for (Transition transition : activity.getOutgoing()) {
            // Otherwise transitions are decided in the second loop, once every other transition's
            // outcome is known.
            if (transition.isOtherwise()) {
                conditional = true;
                continue;
            }
            boolean take;
            if (transition.getCondition() != null) {
                conditional = true;
                try {
                    take = transition.getCondition().evaluate(context);
                } catch (Exception e) {
                    // A condition that throws, or does not yield a boolean, fails the flow. No
                    // transition of this activity is then recorded, so its successors never start.
                    fail("Condition of transition " + transition.getId() + " failed: " + e.getMessage());
                    return;
                }
            } else {
                take = true;
            }
            // With an XOR split, only the first taken transition in outgoing order stays taken.
            // For example, with T1 unconditional and T2 whose condition holds, T1 is taken and T2
            // is dead.
            if (take && anyTaken && activity.getSplitType() == SplitType.XOR) {
                take = false;
            }
            anyTaken |= take;
            // A taken unconditional transition does not count as a rescue.
            rescued |= take && transition.getCondition() != null;
            choice.put(transition, take);
        }
        for (Transition transition : activity.getOutgoing()) {
            if (transition.isOtherwise()) {
                // An otherwise transition is taken only if nothing else was. Taking one sets
                // anyTaken, so at most the first otherwise transition is taken, whatever the split
                // type.
                boolean take = !anyTaken;
                anyTaken |= take;
                rescued |= take;
                choice.put(transition, take);
            }
        }
        // For example, return code 3 with only unconditional transitions fails the flow, but a
        // taken transition with the condition returnCode == 3 lets the flow go on along it.
        if (returnCode != 0 && (!conditional || !rescued)) {
            fail("Activity " + activity.getLabel() + " ended " + state + " (return code " + returnCode + ")");
            return;
        }
        List<Activity> ready = new ArrayList<Activity>();
        // Recording the decisions and computing readiness in one locked step means activities
        // finishing at the same time see each other's decisions.
        synchronized (lock) {
            Set<Activity> touched = new HashSet<Activity>();
            for (Map.Entry<Transition, Boolean> entry : choice.entrySet()) {
                decided.put(entry.getKey(), entry.getValue());
                touched.add(entry.getKey().getTo());
            }
            collectReady(touched, ready);
        }
        // Scheduling happens outside the lock, because schedule takes the lock itself.
        for (Activity next : ready) {
            schedule(next);
        }
    }

    /** Called under the lock: the activities that can start now; dead activities pass their death on. */
    private void collectReady(Set<Activity> touched, List<Activity> ready) {
        List<Activity> work = new ArrayList<Activity>(touched);
        while (!work.isEmpty()) {
            Activity activity = work.remove(0);
            // Skips activities already started, already declared dead, or already collected in
            // this pass.
            if (started.contains(activity) || ready.contains(activity)) {
                continue;
            }
            int taken = 0;
            int dead = 0;
            for (Transition in : activity.getIncoming()) {
                Boolean value = decided.get(in);
                if (Boolean.TRUE.equals(value)) {
                    taken++;
                } else if (Boolean.FALSE.equals(value)) {
                    dead++;
                }
            }
            int total = activity.getIncoming().size();
            boolean run;
            boolean isDead;
            // An AND join runs when every incoming transition is taken. It dies once all are
            // decided and at least one is dead. An XOR join runs on any taken transition and dies
            // only when all are dead. For example, an AND join with three incoming transitions,
            // two taken and one undecided, keeps waiting.
            if (activity.getJoinType() == JoinType.AND) {
                run = taken == total;
                isDead = dead > 0 && taken + dead == total;
            } else {
                run = taken > 0;
                isDead = dead == total;
            }
            if (run) {
                ready.add(activity);
            } else if (isDead) {
                // A dead activity is marked started so it never runs, and all its outgoing
                // transitions are declared dead, so the death spreads onward. For example, in
                // A→B→C, a dead A→B makes B→C dead, and C dies too if that is its only input.
                started.add(activity);
                for (Transition out : activity.getOutgoing()) {
                    decided.put(out, Boolean.FALSE);
                    work.add(out.getTo());
                }
            }
        }
    }
}
