/*
 * Asynchronous event reporting a process's state along with its comment list; the process and
 * state are fixed at construction.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

import java.util.List;

public class StateChangeEvent extends AsynchEvent {

    private DataflowProcess process;
    private DataflowProcessState state;
    /**
     * Kept by reference: DataflowProcessImpl passes its live list, so comments added after the
     * event was fired still appear here.
     */
    private List<String> comments;

    public StateChangeEvent(DataflowProcess process, DataflowProcessState state, List<String> comments) {
        this.process = process;
        this.state = state;
        this.comments = comments;
    }

    public String toString() {
        return super.toString() + "processId=" + getProcessId() + " state=" + state + " comments=" + comments;
    }

    /**
     * Delegates to the process on every call; a null process makes this and toString throw.
     */
    public String getProcessId() {
        return process.getProcessId();
    }

    public DataflowProcess getProcess() {
        return process;
    }

    public DataflowProcessState getState() {
        return state;
    }
    
    public List<String> getComments() {
        return comments;
    }
}
