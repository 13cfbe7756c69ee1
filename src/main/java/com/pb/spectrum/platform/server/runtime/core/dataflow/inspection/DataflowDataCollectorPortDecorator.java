/*
 * Prepares one stage for an inspection run. It first caps the stage's row count when its settings
 * support MaxRows. It then wraps the ports of channels the collector knows about with
 * DataflowDataCollectorOutputPortProxy. Channels on the stage's own output ports get a proxy
 * through the stage context. For input channels only an IterableSourceChannel is handled, by
 * putting a proxy on each of that channel's output ports. Channels absent from the collector's
 * DataflowData are never wrapped.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.g1.dcg.stage.MaxRows;
import com.g1.dcg.stage.Settings;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.IterableSourceChannel;

import java.util.List;

public class DataflowDataCollectorPortDecorator implements StageContextVisitor {
    private DataflowDataCollector collector;
    /**
     * Row cap pushed into the settings of every visited stage that implements MaxRows.
     */
    private int maxRows;

    public DataflowDataCollectorPortDecorator(DataflowDataCollector collector, int maxRows){
        this.collector = collector;
        this.maxRows = maxRows;
    }

    @Override
    public void visit(ServerStageContext context) {
        DataflowDataCollectorOutputPortProxy proxyOut;
        Settings settings = context.getSettings();
        if (settings instanceof MaxRows) {
            ((MaxRows)settings).setMaxRows(maxRows);
        }
        
        int inputPortsCount = context.getNumberInputPorts();
        int outputPortsCount = context.getNumberOutputPorts();
        
        // check each output port to see if it has a channel and if so, if it needs to be collected
        for (int i = 0; i < outputPortsCount; i++){
            ServerOutputPort outputPort = (ServerOutputPort)context.getOutputPort(i);
            Channel outputChannel = outputPort.getChannel();
            if (outputChannel != null) {
	            String channelId = outputChannel.getId();
	            // A null result means the channel was not listed in the dataflow version, so it is
	            // not collected.
	            ChannelData channelData = collector.getDataflowData().getChannel(channelId);
				if (channelData != null) {
					// The logical transformer yields the pre-transform copy and the channel
					// transformer the post-transform copy.
					proxyOut = new DataflowDataCollectorOutputPortProxy(channelId, outputChannel.getLogicalChannelDataTransformer(), outputChannel.getChannelDataTransformer(),  collector);
		            context.addOutputPortProxy(outputPort.getPortId(), proxyOut);
	            }
            }
        }

        // check each input port to see if it has a channel and if so, if it needs to be collected
        for (int i = 0; i < inputPortsCount; i++){
            ServerInputPort inputPort = (ServerInputPort)context.getInputPort(i);
            Channel inputChannel = inputPort.getChannel();
            if (inputChannel != null) {
	            String channelId = inputChannel.getId();
	            ChannelData channelData = collector.getDataflowData().getChannel(channelId);
				if (channelData != null) {
					if(inputChannel instanceof IterableSourceChannel) {
						List<ServerOutputPort> outputPorts = inputChannel.getOutputPorts();
						for (ServerOutputPort outputPort : outputPorts) {
				            // There is one proxy per output port, each with its own counter, so
				            // correlation indexes start at 1 on each port.
				            proxyOut = new DataflowDataCollectorOutputPortProxy(channelId, inputChannel.getLogicalChannelDataTransformer(), inputChannel.getChannelDataTransformer(), collector);
				            outputPort.addOutputPortProxy(outputPort.getPortId(), proxyOut);
						}
					}
	            }
            }
        }
    }
}
