/*
 * Defines the REST-side form of a scheduled task. It converts to and from the stored GeneralTask
 * by deserializing and serializing the schedule XML and one runnable XML chosen by runnable type:
 * job, process flow or hot file. A task may chain a post task, which is converted recursively in
 * both directions. As a Securable, it identifies itself by task name under a fixed type string,
 * which the service relies on when attaching per-user permissions. Equality and hashing cover
 * every field declared here, including the nested post task.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.converters.ISO8601DateAdapter;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.file.Hotfile;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Job;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Processflow;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.schedulable.Schedule;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public class ScheduledTask extends Securable {
    private String id;
    private String taskName;
    private String userName;
    private Date lastRun;
    private Date nextRun;
    private boolean enabled;
    private GeneralTask.RunnableType runnableType;
    private GeneralTask.ConditionType conditionType;
    private Schedule schedule;
    /**
     * Copied between the two forms as an object, not serialized to XML like the schedule.
     */
    private ScheduleCondition postSchedule;
    /**
     * Converted recursively in both directions; null when the stored task has none.
     */
    private ScheduledTask postTask;
    /**
     * Of job, processflow and hotfile, the conversion constructor fills only the one matching
     * runnableType and leaves the other two null.
     */
    private Job job;
    private Processflow processflow;
    private Hotfile hotfile;

    /**
     * Used when request bodies are bound to this type, as in the service's update and add
     * handlers.
     */
    public ScheduledTask() {
    }

    public ScheduledTask(GeneralTask generalTask) throws JAXBException {
        this.id = generalTask.getId();
        this.taskName = generalTask.getName();
        this.userName = generalTask.getUsername();
        this.lastRun = generalTask.getLastRun();
        this.nextRun = generalTask.getNextRun();
        this.enabled = generalTask.isEnabled();
        this.runnableType = generalTask.getRunnableType();
        this.conditionType = generalTask.getConditionType();
        this.schedule = Schedule.deserialize(generalTask.getScheduleXml());
        // A null runnable type throws NullPointerException at this switch, and a type outside
        // these three cases throws UnsupportedOperationException, so a converted task holds
        // exactly one runnable.
        switch (runnableType) {
            case JOB:
                this.job = Job.deserialize(generalTask.getRunnableXml());
                break;
            case PROCESS:
                this.processflow = Processflow.deserialize(generalTask.getRunnableXml());
                break;
            case HOTFILE:
                this.hotfile = Hotfile.deserialize(generalTask.getRunnableXml());
                break;
            default:
                throw new UnsupportedOperationException("Unsupported runnable type: " + runnableType);
        }
        this.postSchedule = generalTask.getPostSchedule();
        // Each level of a post-task chain goes through this same constructor, so a chain of depth
        // n parses n schedule documents and n runnable documents.
        this.postTask = generalTask.getPostTask() != null ? new ScheduledTask(generalTask.getPostTask()) : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Both run dates go through ISO8601DateAdapter when this type is marshalled by JAXB.
     */
    @XmlJavaTypeAdapter(ISO8601DateAdapter.class)
    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    @XmlJavaTypeAdapter(ISO8601DateAdapter.class)
    public Date getNextRun() {
        return nextRun;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    public GeneralTask.RunnableType getRunnableType() {
        return runnableType;
    }

    public void setRunnableType(GeneralTask.RunnableType runnableType) {
        this.runnableType = runnableType;
    }

    public GeneralTask.ConditionType getConditionType() {
        return conditionType;
    }

    public void setConditionType(GeneralTask.ConditionType conditionType) {
        this.conditionType = conditionType;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public Job getJob() {
        return this.job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public Processflow getProcessflow() {
        return this.processflow;
    }

    public void setProcessflow(Processflow processflow) {
        this.processflow = processflow;
    }

    public Hotfile getHotfile() {
        return hotfile;
    }

    public void setHotfile(Hotfile hotfile) {
        this.hotfile = hotfile;
    }

    public ScheduleCondition getPostSchedule() {
        return this.postSchedule;
    }

    public void setPostSchedule(ScheduleCondition postSchedule) {
        this.postSchedule = postSchedule;
    }

    public ScheduledTask getPostTask() {
        return this.postTask;
    }

    public void setPostTask(ScheduledTask postTask) {
        this.postTask = postTask;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public GeneralTask toGeneralTask() throws JAXBException {
        GeneralTask generalTask = new GeneralTask();
        // Stores both the enum and its ordinal; the ordinal follows the enum's declaration order,
        // so reordering its constants changes the stored number. A null condition type fails here
        // with NullPointerException.
        generalTask.setConditionIntType(conditionType.ordinal());
        generalTask.setConditionType(conditionType);
        generalTask.setEnabled(enabled);
        generalTask.setId(id);
        generalTask.setLastRun(lastRun);
        generalTask.setName(taskName);
        generalTask.setNextRun(nextRun);
        generalTask.setPostSchedule(postSchedule);
        // Converts the post task recursively, mirroring the constructor.
        generalTask.setPostTask(postTask != null ? postTask.toGeneralTask() : null);
        generalTask.setRunnableIntType(runnableType.ordinal());
        generalTask.setRunnableType(runnableType);

        // Only the runnable named by runnableType is serialized; the other two fields are ignored
        // even if set.
        switch (runnableType) {
            case JOB:
                generalTask.setRunnableXml(Job.serialize(job));
                break;
            case PROCESS:
                generalTask.setRunnableXml(Processflow.serialize(processflow));
                break;
            case HOTFILE:
                generalTask.setRunnableXml(Hotfile.serialize(hotfile));
                break;
            default:
                throw new UnsupportedOperationException("Unsupported runnable type: " + runnableType);
        }

        // Unlike the runnable, a missing schedule is allowed and stored as null XML.
        generalTask.setScheduleXml(schedule != null ? Schedule.serialize(schedule) : null);
        generalTask.setUsername(userName);

        return generalTask;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // ScheduledTask.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScheduledTask that = (ScheduledTask) o;

        if (enabled != that.enabled) {
            return false;
        }
        if (conditionType != that.conditionType) {
            return false;
        }
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (lastRun != null ? !lastRun.equals(that.lastRun) : that.lastRun != null) {
            return false;
        }
        if (nextRun != null ? !nextRun.equals(that.nextRun) : that.nextRun != null) {
            return false;
        }
        if (job != null ? !job.equals(that.job) : that.job != null) {
            return false;
        }
        if (processflow != null ? !processflow.equals(that.processflow) : that.processflow != null) {
            return false;
        }
        if (hotfile != null ? !hotfile.equals(that.hotfile) : that.hotfile != null) {
            return false;
        }
        if (runnableType != that.runnableType) {
            return false;
        }
        if (schedule != null ? !schedule.equals(that.schedule) : that.schedule != null) {
            return false;
        }
        if (taskName != null ? !taskName.equals(that.taskName) : that.taskName != null) {
            return false;
        }
        if (userName != null ? !userName.equals(that.userName) : that.userName != null) {
            return false;
        }
        // Post tasks compare recursively, so two tasks are equal only if their whole chains match.
        if (postTask != null ? !postTask.equals(that.postTask) : that.postTask != null) {
            return false;
        }
        if (postSchedule != null ? !postSchedule.equals(that.postSchedule) : that.postSchedule != null) {
            return false;
        }

        return true;
    }

    @Override
    @JsonIgnore
    public Serializable getIdentifier() {
        // Identified by task name, not id, so anything keyed on the Securable identifier sees the
        // name.
        return this.getTaskName();
    }

    @Override
    @JsonIgnore
    public String getType() {
        // Fixed type string shared by every scheduled task.
        return "Platform.Scheduled Task";
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields that equals compares, so equal tasks get equal hashes,
        // and int overflow simply wraps. A disabled task with every field null hashes to 0, since
        // each step is 31 * 0 + 0. Enum hashes are identity-based, so values can differ between
        // JVM runs.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (taskName != null ? taskName.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (lastRun != null ? lastRun.hashCode() : 0);
        result = 31 * result + (nextRun != null ? nextRun.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (runnableType != null ? runnableType.hashCode() : 0);
        result = 31 * result + (conditionType != null ? conditionType.hashCode() : 0);
        result = 31 * result + (schedule != null ? schedule.hashCode() : 0);
        result = 31 * result + (job != null ? job.hashCode() : 0);
        result = 31 * result + (processflow != null ? processflow.hashCode() : 0);
        result = 31 * result + (hotfile != null ? hotfile.hashCode() : 0);
        result = 31 * result + (postSchedule != null ? postSchedule.hashCode() : 0);
        result = 31 * result + (postTask != null ? postTask.hashCode() : 0);
        return result;
    }
}
