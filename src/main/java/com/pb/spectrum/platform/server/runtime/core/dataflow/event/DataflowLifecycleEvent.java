/*
 * Base asynchronous event for process lifecycle notifications; it holds the DataflowProcess given
 * at construction, and subclasses add their own detail, such as the run mode.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.event;

import com.pb.spectrum.platform.server.common.eventing.AsynchEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

public class DataflowLifecycleEvent extends AsynchEvent {
    
    private DataflowProcess dataflowProcess;

    public DataflowLifecycleEvent(DataflowProcess dataflowProcess){
        this.dataflowProcess = dataflowProcess;
    }

    public DataflowProcess getDataflowProcess() {
        return this.dataflowProcess;
    }
}
