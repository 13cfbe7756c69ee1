/*
 * Serializable bean for one run's history record, with record counters, comments, report ids and
 * per-activity statuses. Type, status and user are wrapped in small nested beans. Type and status
 * each hold a Value whose string is the stored code, so reading a status code goes through
 * status.getState().getValue(). The lists start empty, but setters replace them with whatever is
 * passed, null included.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The history of one run of a job or process flow (a job run by a process flow names it as
 * parentExecutionHistoryItem).
 */
public class ExecutionHistoryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String itemID;
    private String name;
    private User user;
    private ItemType type;
    private Status status;
    /**
     * Both dates are mutable Date references held as given; finished stays null until setFinished
     * is called.
     */
    private Date started;
    private Date finished;
    /**
     * The four record counters are independent fields. Nothing here derives recordsProcessed from
     * the other three, unlike JobStatus, where processed is their sum.
     */
    private long recordsProcessed;
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    /**
     * Initialized to empty lists so a freshly built item can be appended to without null checks;
     * setters may later replace them.
     */
    private List<String> comments = new ArrayList<String>();
    private List<String> reports = new ArrayList<String>();
    private List<ActivityStatus> activitiesStatus = new ArrayList<ActivityStatus>();
    /**
     * Null unless set. Because the field is not transient, serializing an item also serializes its
     * whole parent chain.
     */
    private ExecutionHistoryItem parentExecutionHistoryItem;

    /** The run's id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The run number shown to users. */
    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    /** The flow's name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        // Takes the wrapper, not a string; new ItemType("job") or new ItemType("processflow")
        // builds one.
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    public void setRecordsProcessed(long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public void setRecordsSucceeded(long recordsSucceeded) {
        this.recordsSucceeded = recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public void setRecordsFailed(long recordsFailed) {
        this.recordsFailed = recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    public void setRecordsMalformed(long recordsMalformed) {
        this.recordsMalformed = recordsMalformed;
    }

    public List<String> getComments() {
        return comments;
    }

    public void setComments(List<String> comments) {
        this.comments = comments;
    }

    /** The ids of the reports the run made. */
    public List<String> getReports() {
        return reports;
    }

    public void setReports(List<String> reports) {
        this.reports = reports;
    }

    public List<ActivityStatus> getActivitiesStatus() {
        return activitiesStatus;
    }

    public void setActivitiesStatus(List<ActivityStatus> activitiesStatus) {
        this.activitiesStatus = activitiesStatus;
    }

    public ExecutionHistoryItem getParentExecutionHistoryItem() {
        return parentExecutionHistoryItem;
    }

    public void setParentExecutionHistoryItem(ExecutionHistoryItem parentExecutionHistoryItem) {
        this.parentExecutionHistoryItem = parentExecutionHistoryItem;
    }

    /** A stored code value ("job", "RUNNING" ...); it prints as the value. */
    public static class Value implements Serializable {
        private static final long serialVersionUID = 1L;
        private String value;

        /**
         * Leaves value null, so toString then returns null.
         */
        public Value() {
        }

        public Value(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns the raw string, null included; string concatenation then shows "null".
            return value;
        }
    }

    /** The kind of flow: type.value is "job" or "processflow". */
    public static class ItemType implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Wrapped in a Value rather than held as a plain string. The one-argument constructor
         * builds that Value; the no-argument one leaves it null.
         */
        private Value type;

        public ItemType() {
        }

        public ItemType(String type) {
            this.type = new Value(type);
        }

        public Value getType() {
            return type;
        }

        public void setType(Value type) {
            this.type = type;
        }
    }

    /** The run's state: state.value is a flow status name. */
    public static class Status implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Same shape as ItemType: the code sits in state.value, so new
         * Status("RUNNING").getState().getValue() returns "RUNNING".
         */
        private Value state;

        public Status() {
        }

        public Status(String state) {
            this.state = new Value(state);
        }

        public Value getState() {
            return state;
        }

        public void setState(Value state) {
            this.state = state;
        }
    }

    /** The user who ran the flow. */
    public static class User implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Only the user's name is kept; the no-argument constructor leaves it null.
         */
        private String name;

        public User() {
        }

        public User(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
