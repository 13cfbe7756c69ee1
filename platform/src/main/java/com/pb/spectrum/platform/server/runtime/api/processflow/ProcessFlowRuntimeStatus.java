/*
 * Serializable, mutable record of one process flow run: the run and the flow it ran, a run number,
 * state, starting user, and start and end times. It is the status part of a
 * ProcessFlowRuntimeStatusEntry.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import java.io.Serializable;
import java.util.Date;

/** The state of one process flow run. */
public class ProcessFlowRuntimeStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identifies this run, while processFlowId names the flow it ran, so many statuses can share
     * one processFlowId.
     */
    private String processId;
    private String processFlowId;
    /**
     * A number for the run, held as a long and zero until set.
     */
    private long processNum;
    private String state;
    private String startedByUser;
    private Date started;
    /**
     * Null until set, as is started.
     */
    private Date finished;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessFlowId() {
        return processFlowId;
    }

    public void setProcessFlowId(String processFlowId) {
        this.processFlowId = processFlowId;
    }

    public long getProcessNum() {
        return processNum;
    }

    public void setProcessNum(long processNum) {
        this.processNum = processNum;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStartedByUser() {
        return startedByUser;
    }

    public void setStartedByUser(String startedByUser) {
        this.startedByUser = startedByUser;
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
}
