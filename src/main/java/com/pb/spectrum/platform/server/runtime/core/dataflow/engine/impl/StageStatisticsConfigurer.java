/*
 * Attaches run-time statistics to a stage context so that every runtime instance of the same stage
 * id in a dataflow shares one StageStatistics object. configureStatistics finds or creates that
 * object in the dataflow's statistics, creating one PortStatistics per input and output port on
 * first creation. It then wraps each port of the context with a statistics proxy, matched by
 * position, so traffic on port i is counted in port statistics i. isTerminatingStage is consulted
 * only when the object is first created.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.PortStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.PortStatisticsInputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.PortStatisticsOutputPortProxy;

/**
 * Responsible for configuring the statistics for a given stage/dataflow.
 *
 */
public class StageStatisticsConfigurer {

    /**
     * Imprints statistics and monitors on the stage context.
     */
    public StageStatistics configureStatistics(ServerStageContext context) {

        // Configure the new statistics on the stage.
        String id = context.getStageId();
        String stageName = context.getDescriptor().getMetadata().getName();
        StageStatistics stageStats = context.getStatistics();
        // When the context already reports statistics, the whole block is skipped and those
        // statistics are returned with no proxies added.
        if (stageStats == null) {

            // Look up or create the statistics object for this stage.
            DataflowStatistics dataflowStats = context.getDataflow().getStatistics();
            stageStats = dataflowStats.getStatistics(id.toString());
            // The first instance of this stage id creates and registers the object; any later
            // instance with the same id reuses it and only raises its instance count.
            if (stageStats == null) {

                // Appends the namespace's string form directly followed by the "StageLabel"
                // context value, with no separator between them.
                StringBuilder label = new StringBuilder().append(context.getNamespace()).append(context.get("StageLabel"));

                stageStats = new StageStatistics(id.toString(), stageName, label.toString());
                // The terminating flag is decided once, from the context of the first instance
                // only.
                stageStats.setTerminatingStage(isTerminatingStage(context));
                dataflowStats.addStageStatistics(stageStats);

                // create statistics for each input and output port
                for (int x = 0; x < context.getNumberInputPorts(); x++) {
                    // Port statistics are added in port index order 0 to n-1, and the proxy loops
                    // below depend on that order to pair each proxy with its port index.
                    PortStatistics portStats = new PortStatistics(context.getInputPortName(x));
                    stageStats.addInputPortStatistics(portStats);
                }

                for (int x = 0; x < context.getNumberOutputPorts(); x++) {
                    PortStatistics portStats = new PortStatistics(context.getOutputPortName(x));
                    // Only an output port named exactly "error_port" is marked as the error port.
                    portStats.setErrorPort("error_port".equals(context.getOutputPortName(x)));
                    stageStats.addOutputPortStatistics(portStats);
                }
            } else {
                // Because the object is shared, counts from every instance accumulate in the same
                // port statistics.
                stageStats.incrementRuntimeInstances();
            }

            // Add the input port proxies.
            int x = 0;
            // x restarts at 0 for each direction, so the proxy for the i-th port statistics is
            // installed on port index i; this assumes every instance has the same ports in the
            // same order as the first.
            for (PortStatistics portStats : stageStats.getInputPortStatistics()) {
                PortStatisticsInputPortProxy portProxy = new PortStatisticsInputPortProxy(portStats);

                context.addInputPortProxy(x++, portProxy);
            }

            // Add the output port proxies.
            x = 0;
            for (PortStatistics portStats : stageStats.getOutputPortStatistics()) {
                PortStatisticsOutputPortProxy portProxy = new PortStatisticsOutputPortProxy(portStats);

                context.addOutputPortProxy(x++, portProxy);
            }
        }

        return stageStats;
    }

    /**
     * Terminating Stage means it has no outputs or only an error port or only optional outputs that are not connected
     */
    private boolean isTerminatingStage(ServerStageContext context) {

        // A stage with no output ports at all, such as a pure sink, is terminating.
        if (context.getNumberOutputPorts() == 0) {
            return true;
        }

        // Stages that allow dynamic output ports are never treated as terminating, whatever ports
        // they declare.
        if (context.getDescriptor().getMetadata().isAllowDynamicOutputPorts()) {
            return false;
        }

        boolean isTerminating = true;
        OutputPort errorSinkPort = context.getOutputPort("sink_error_port");

        // Any required output port makes the stage non-terminating; otherwise only a connected
        // optional port other than the error sink does, e.g. one unconnected optional "out" port
        // plus the error sink gives true.
        for (Port port : context.getDescriptor().getMetadata().getStageInterface().getOutputPorts()) {
            if (!port.isOptional()) {
                isTerminating = false;
                break;
            }
            // An entry equal to the error sink port is skipped whether it is connected or not.
            if (errorSinkPort != null && "sink_error_port".equals(port.getName())) {
                continue;
            }
            if (context.getOutputPort(port.getName()).isConnected()) {
                isTerminating = false;
                break;
            }
        }
        return isTerminating;
    }

}
