/*
 * Reports the cancel flag the dataflow sets on the distributing stage's context when it aborts.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowCancelMonitor;

public class MicroFlowCancelMonitorImpl implements MicroFlowCancelMonitor {

    private final StageContext context;

    public MicroFlowCancelMonitorImpl(StageContext context) {
        this.context = context;
    }

    @Override
    public boolean isCancelled() {
        return context.isCancelled();
    }
}
