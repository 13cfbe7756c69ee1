/*
 * Carries one run of a job or process flow as read-only data: the full constructor sets every
 * field and there are no setters, so only the lists it holds can change afterwards. Record counts,
 * comments, report count and child activities describe the run, and the children link to nested
 * job runs. Through Securable it reports the flow name as its identifier and a platform type
 * string chosen from the flow type. Both are kept out of JSON by JsonIgnore and let permission
 * checks be made per flow.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.items;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.FlowStatus;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.FlowType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One run of a job or process flow as the history views show it, with its activities.
 */
public class HistoryItem extends Securable {

    private String id;
    private String flowNum;
    private String name;
    private String user;
    private FlowType flowType;
    private Date startTime;
    private Date endTime;
    private FlowStatus status;
    private long recordsProcessed;
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    private List<String> comments;
    private int reportCount;
    private List<HistoryItemChild> children;

    /**
     * Leaves every field null or zero, the lists included, unlike the full constructor.
     */
    public HistoryItem() {
    }

    public HistoryItem(String id, String flowNum, String name, String user, FlowType flowType, Date startTime,
                       Date endTime, FlowStatus status, long recordsProcessed, long recordsSucceeded,
                       long recordsFailed, long recordsMalformed, List<String> comments, int reportCount,
                       List<HistoryItemChild> children) {
        this.id = id;
        this.flowNum = flowNum;
        this.name = name;
        this.user = user;
        this.flowType = flowType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.recordsProcessed = recordsProcessed;
        this.recordsSucceeded = recordsSucceeded;
        this.recordsFailed = recordsFailed;
        this.recordsMalformed = recordsMalformed;
        // A null list becomes an empty one, so getComments and getChildren never return null for
        // an item built this way. A non-null list is kept as passed, not copied, so later changes
        // by the caller show through.
        this.comments = comments == null ? new ArrayList<String>() : comments;
        this.reportCount = reportCount;
        this.children = children == null ? new ArrayList<HistoryItemChild>() : children;
    }

    public String getId() {
        return id;
    }

    public String getFlowNum() {
        return flowNum;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public FlowType getFlowType() {
        return flowType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public FlowStatus getStatus() {
        return status;
    }

    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    public List<String> getComments() {
        return comments;
    }

    public int getReportCount() {
        return reportCount;
    }

    public List<HistoryItemChild> getChildren() {
        return children;
    }

    /** The flow's name: permissions are held per flow. */
    @Override
    @JsonIgnore
    public Serializable getIdentifier() {
        return name;
    }

    @Override
    @JsonIgnore
    public String getType() {
        // Any flow type other than processflow, null included, is reported as a job.
        return flowType == FlowType.processflow ? "Platform.Process Flow" : "Platform.Job";
    }
}
