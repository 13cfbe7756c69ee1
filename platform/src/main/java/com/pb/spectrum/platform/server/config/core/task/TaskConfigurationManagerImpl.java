/*
 * Keeps scheduled tasks in an insertion-ordered map keyed by a generated UUID, and keeps the
 * scheduler in step with that map. addTask and updateTask pass a task through schedule, which
 * registers a copy only when the task is enabled and its schedule XML yields a condition;
 * removeTask deletes the scheduler entry before dropping the task. Readers get copies from
 * withNextRun, each holding the next fire time asked of the scheduler. Every public method locks
 * the instance, so a map change and its scheduler calls happen as one step. The scheduler provider
 * must be set before tasks are added, updated, removed or read.
 */
package com.pb.spectrum.platform.server.config.core.task;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.schedulable.Schedule;
import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.runtime.api.scheduling.TaskSchedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBException;

/**
 * The scheduled tasks in memory by id; each change goes to the scheduler (an enabled task with a
 * schedule is scheduled, others unscheduled). Readers get copies with the next run from the scheduler.
 */
public class TaskConfigurationManagerImpl implements TaskConfigurationManager, TaskConfigurationProvider {

    /**
     * Runnable types that getAllTasks lists; a task of any other type is still stored and
     * scheduled, but is filtered out of that list.
     */
    private static final Set<GeneralTask.RunnableType> USER_TASKS = EnumSet.of(GeneralTask.RunnableType.JOB,
            GeneralTask.RunnableType.PROCESS, GeneralTask.RunnableType.HOTFILE);

    /**
     * Keyed by task id; updateTask puts under the same key, so an updated task keeps its original
     * place in the listing order.
     */
    private final Map<String, GeneralTask> tasks = new LinkedHashMap<String, GeneralTask>();
    private SchedulerProvider schedulerProvider;

    public void setSchedulerProvider(SchedulerProvider schedulerProvider) {
        this.schedulerProvider = schedulerProvider;
    }

    /** The user tasks (jobs, process flows, hot folders); maintenance tasks run but are not listed. */
    public synchronized List<GeneralTask> getAllTasks() {
        List<GeneralTask> list = new ArrayList<GeneralTask>();
        for (GeneralTask task : tasks.values()) {
            if (USER_TASKS.contains(task.getRunnableType())) {
                list.add(withNextRun(task));
            }
        }
        return list;
    }

    public synchronized GeneralTask getTask(String id) {
        GeneralTask task = tasks.get(id);
        // An unknown id gives null rather than an exception, unlike updateTask and removeTask.
        return task == null ? null : withNextRun(task);
    }

    public synchronized boolean isTaskExist(String name) {
        // Case-sensitive, linear scan over every stored task, including the unlisted types, so
        // "Daily" and "daily" count as different names.
        for (GeneralTask task : tasks.values()) {
            if (task.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addTask(String name, String username, String conditionType, String runnableType,
                                     String scheduleXml, String runnableXml, boolean enabled)
            throws TaskConfigurationException, ScheduleException {
        // Blank or whitespace-only names are refused before the duplicate check runs.
        if (name == null || name.trim().isEmpty()) {
            throw new TaskConfigurationException("A task needs a name.");
        }
        if (isTaskExist(name)) {
            throw new TaskConfigurationException("A task named " + name + " exists already.");
        }
        GeneralTask task = new GeneralTask();
        // The id is generated here, so callers cannot pick it; for callers, only the name must be
        // unique.
        task.setId(UUID.randomUUID().toString());
        task.setName(name);
        task.setUsername(username);
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null; both are caught below as one configuration error. Names are
            // case-sensitive: "JOB" passes, "job" fails.
            task.setConditionType(GeneralTask.ConditionType.valueOf(conditionType));
            task.setRunnableType(GeneralTask.RunnableType.valueOf(runnableType));
        } catch (RuntimeException e) {
            throw new TaskConfigurationException("Unknown condition or runnable type: " + conditionType + ", " + runnableType);
        }
        task.setScheduleXml(scheduleXml);
        task.setRunnableXml(runnableXml);
        task.setEnabled(enabled);
        // Scheduling comes before the put, so an invalid schedule or a refusing scheduler leaves
        // the map unchanged.
        schedule(task);
        tasks.put(task.getId(), task);
    }

    public synchronized void updateTask(GeneralTask task) throws TaskConfigurationException, ScheduleException {
        GeneralTask old = tasks.get(task.getId());
        if (old == null) {
            throw new TaskConfigurationException("No task with id " + task.getId());
        }
        // The old entry is deleted first so the task is never scheduled twice; if the new form
        // fails, the catch reschedules the old one before rethrowing, and the map still holds the
        // old task.
        schedulerProvider.deleteTask(old);
        GeneralTask stored = copyOf(task);
        try {
            schedule(stored);
        } catch (ScheduleException e) {
            // the old task stays as it was
            schedule(old);
            throw e;
        }
        tasks.put(stored.getId(), stored);
    }

    public synchronized void removeTask(String id) throws TaskConfigurationException, ScheduleException {
        GeneralTask task = tasks.get(id);
        if (task == null) {
            throw new TaskConfigurationException("No task with id " + id);
        }
        // Scheduler first, then map: if deleteTask throws, the task stays stored and the removal
        // can be retried.
        schedulerProvider.deleteTask(task);
        tasks.remove(id);
    }

    /**
     * Records the run time on the stored object itself, so every later copy from getTask or
     * getAllTasks carries it.
     */
    public synchronized void taskExecuted(String taskId, Date executed) {
        // post tasks of a run (a hot file's job, its file action) are not stored tasks
        GeneralTask task = tasks.get(taskId);
        if (task != null) {
            task.setLastRun(executed);
        }
    }

    /** Hands an enabled task and its schedule to the scheduler; a disabled one is left out. */
    private void schedule(GeneralTask task) throws ScheduleException {
        ScheduleCondition condition = toCondition(task.getScheduleXml());
        // A disabled task or a schedule that deserializes to null is not scheduled, yet the caller
        // still stores it; readers then see no next run.
        if (task.isEnabled() && condition != null) {
            // The scheduler is handed a copy, not the object held in the map.
            schedulerProvider.addTask(new TaskSchedule(copyOf(task), condition));
        }
    }

    private static ScheduleCondition toCondition(String scheduleXml) throws ScheduleException {
        Schedule schedule;
        try {
            schedule = Schedule.deserialize(scheduleXml);
        } catch (JAXBException e) {
            // Malformed XML is reported as a scheduling failure carrying the XML text, so addTask
            // and updateTask surface it as a ScheduleException.
            throw new ScheduleException("Invalid schedule: " + scheduleXml, e);
        }
        if (schedule == null) {
            return null;
        }
        // Copies all five timing fields as read; no choice between cron expression and interval is
        // made here.
        ScheduleCondition condition = new ScheduleCondition();
        condition.setStartDate(schedule.getStartDate());
        condition.setEndDate(schedule.getEndDate());
        condition.setCronExpression(schedule.getCronExpression());
        condition.setInterval(schedule.getInterval());
        condition.setRepeatCount(schedule.getRepeatCount());
        return condition;
    }

    private static GeneralTask copyOf(GeneralTask task) {
        GeneralTask copy = GeneralTask.copy(task);
        // Clears the next run so a stored or scheduled copy never holds a stale fire time;
        // withNextRun fills it afresh.
        copy.setNextRun(null);
        // Post task and post schedule are set from the source explicitly, whatever
        // GeneralTask.copy carries over.
        copy.setPostTask(task.getPostTask());
        copy.setPostSchedule(task.getPostSchedule());
        return copy;
    }

    private GeneralTask withNextRun(GeneralTask task) {
        GeneralTask copy = copyOf(task);
        try {
            // Asks with the stored task rather than the copy; on failure the copy keeps the null
            // that copyOf set.
            copy.setNextRun(schedulerProvider.getNextFireTime(task));
        } catch (ScheduleException e) {
            // not scheduled: disabled, or no fire time left
        }
        return copy;
    }
}
