/*
 * Wraps an output port that feeds a collector stage. Each write is passed on, then one record is
 * pulled from the collector's input port and written to the collector's output port. Close counts
 * down a latch shared by all such proxies.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.collector;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

public class CollectorOutputPortProxy extends OutputPortProxySupport {
	
	private InputPort inputPort;
	private OutputPort outputPort;
	private CountdownLatch latch;
	
	public CollectorOutputPortProxy(InputPort inputPort, OutputPort outputPort, CountdownLatch latch) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		this.latch = latch;
	}

	/* (non-Javadoc)
	 * @see com.g1.dcg.stage.OutputPort#write(com.g1.dcg.stage.DataMap)
	 */
	@Override
	public void write(DataMap data) {
		super.write(data);
		DataMap newDataMap = inputPort.read();
		outputPort.write(newDataMap);
	}
	
	@Override
	public void close() {
		try {
			super.close();
		} finally {
			// This runs even if the parent close throws, so the shared count still falls.
			latch.countDown();
		}
	}
}
