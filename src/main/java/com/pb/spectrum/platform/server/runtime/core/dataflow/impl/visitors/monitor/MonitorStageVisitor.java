/*
 * Gives every stage a performance Monitor named after the stage, timed while the stage runs. Time
 * spent writing to downstream stages is taken off through a proxy on each output port, so the
 * monitor measures the stage's own work.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.monitor;

import com.g1.dcg.server.perfmon.Monitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public class MonitorStageVisitor implements StageContextVisitor {

    @Override
    public void visit(ServerStageContext context) {
        Monitor monitor = new Monitor("Stage." + context.getDescriptor().getMetadata().getName());
        context.setMonitor(monitor);
        for (int x = 0; x < context.getNumberOutputPorts(); x++) {
            context.addOutputPortProxy(x, new MonitorOutputPortProxy(monitor));
        }
    }
}
