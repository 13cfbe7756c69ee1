/*
 * Describes a scheduled task as a serializable bean: its identity and owner, the XML of what it
 * runs and of when it runs, an enabled flag that starts true, the times of its last and next runs,
 * and an optional follow-on task with its post schedule. Both enums can also be read and written
 * as ints, which are their ordinals, with -1 standing for no value. copy builds a new task from
 * another task's own fields and leaves the post task and post schedule null in the copy.
 */
package com.pb.spectrum.platform.server.config.api.task;

import com.pb.spectrum.api.scheduling.ScheduleCondition;

import java.io.Serializable;
import java.util.Date;

/**
 * A scheduled task: what runs (runnable type and XML), when (condition type and schedule XML), who
 * owns it, and an optional task scheduled by a post schedule after it has run.
 */
public class GeneralTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What a task runs; the ordinal is the stored int form. */
    public enum RunnableType {
        /**
         * Because the int form is the ordinal, new constants must go at the end; inserting or
         * reordering would change what stored ints mean. For example, 6 reads back as BACKUP now.
         */
        JOB, PROCESS, FILE, CALLBACK, HOTFILE, ARCHIVE, BACKUP, LICENSE_UPDATE, EXPIRATION_CHECK
    }

    /** What starts a task; the ordinal is the stored int form. */
    public enum ConditionType {
        SCHEDULE, HOTFILE
    }

    private String id;
    private String name;
    private String username;
    private String runnableXml;
    private String scheduleXml;
    /**
     * True by default, so a task built without calling setEnabled is active.
     */
    private boolean enabled = true;
    private RunnableType runnableType;
    private ConditionType conditionType;
    private Date lastRun;
    private Date nextRun;
    private GeneralTask postTask;
    private ScheduleCondition postSchedule;

    /** A plain copy of the task's own properties (not of its post task). */
    public static GeneralTask copy(GeneralTask source) {
        // The Date objects are shared, not copied, so changing a Date in place through one task
        // also changes it in the other.
        GeneralTask copy = new GeneralTask();
        copy.setId(source.getId());
        copy.setName(source.getName());
        copy.setUsername(source.getUsername());
        copy.setRunnableXml(source.getRunnableXml());
        copy.setScheduleXml(source.getScheduleXml());
        copy.setEnabled(source.isEnabled());
        copy.setRunnableType(source.getRunnableType());
        copy.setConditionType(source.getConditionType());
        copy.setLastRun(source.getLastRun());
        copy.setNextRun(source.getNextRun());
        return copy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRunnableXml() {
        return runnableXml;
    }

    public void setRunnableXml(String runnableXml) {
        this.runnableXml = runnableXml;
    }

    public String getScheduleXml() {
        return scheduleXml;
    }

    public void setScheduleXml(String scheduleXml) {
        this.scheduleXml = scheduleXml;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RunnableType getRunnableType() {
        return runnableType;
    }

    public void setRunnableType(RunnableType runnableType) {
        this.runnableType = runnableType;
    }

    /**
     * Maps null to -1 and any other value to its ordinal, so FILE gives 2.
     */
    public int getRunnableIntType() {
        RunnableType type = getRunnableType();
        return type == null ? -1 : type.ordinal();
    }

    public void setRunnableIntType(int runnableType) {
        // Any negative value gives null. A value equal to or greater than the number of constants
        // throws ArrayIndexOutOfBoundsException, for example 9.
        setRunnableType(runnableType < 0 ? null : RunnableType.values()[runnableType]);
    }

    public ConditionType getConditionType() {
        return conditionType;
    }

    public void setConditionType(ConditionType conditionType) {
        this.conditionType = conditionType;
    }

    public int getConditionIntType() {
        ConditionType type = getConditionType();
        return type == null ? -1 : type.ordinal();
    }

    public void setConditionIntType(int conditionType) {
        // Uses the same mapping as the runnable type: 0 is SCHEDULE, 1 is HOTFILE, negatives give
        // null, and 2 or more throws ArrayIndexOutOfBoundsException.
        setConditionType(conditionType < 0 ? null : ConditionType.values()[conditionType]);
    }

    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getNextRun() {
        return nextRun;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    public GeneralTask getPostTask() {
        return postTask;
    }

    public void setPostTask(GeneralTask postTask) {
        this.postTask = postTask;
    }

    public ScheduleCondition getPostSchedule() {
        return postSchedule;
    }

    public void setPostSchedule(ScheduleCondition postSchedule) {
        this.postSchedule = postSchedule;
    }

    @Override
    public String toString() {
        // Shows only the id, name and runnable type; a null type prints as "null".
        return "GeneralTask[id=" + getId() + ", name=" + getName() + ", type=" + getRunnableType() + "]";
    }
}
