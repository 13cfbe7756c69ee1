/*
 * Wires a stage whose descriptor name is "collector" so that records from every upstream output
 * port reach its single output port. A first pass counts the output ports attached to the channels
 * of all its input ports. A latch sized to that count is then registered as the stage's Latch
 * interface. A second pass hangs a CollectorOutputPortProxy on each of those output ports; all of
 * them share the latch and write to output port 0. Other stages are left untouched.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector;

import com.g1.dcg.platform.Latch;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * A visitor implementation that is capable of collecting multiple input-ports on to an output-port
 *
 */
public class CollectorStageVisitor implements StageContextVisitor {
	
	private static final String STAGE_NAME="collector";
	
	@Override
	public void visit(ServerStageContext context) throws Exception {
		if (context.getDescriptor().getMetadata().getName().equals(STAGE_NAME)){
			OutputPort collectorOutputPort = context.getOutputPort(0);
			int inputPortCount = context.getNumberInputPorts();
			int outputPortCount = 0;
			for (int i = 0; i < inputPortCount; i++){
				ServerInputPort inputPort = (ServerInputPort) context.getInputPort(i);
				Channel channel = inputPort.getChannel();
				outputPortCount += channel.getOutputPorts().size();
			}				
			// Example: two input channels fed by one and two output ports give a count of 3, one
			// for each proxy that will later close.
			CountdownLatch collectorLatch = new CountdownLatch(outputPortCount);
			context.registerInterface(Latch.class, collectorLatch);

			for (int i = 0; i < inputPortCount; i++){
				ServerInputPort inputPort = (ServerInputPort) context.getInputPort(i);
				Channel channel = inputPort.getChannel();
				for (ServerOutputPort outputPort : channel.getOutputPorts()){
					CollectorOutputPortProxy proxy = new CollectorOutputPortProxy(inputPort, collectorOutputPort, collectorLatch);
					outputPort.addOutputPortProxy(outputPort.getPortId(), proxy);
				}
			}
		}
	}
}
