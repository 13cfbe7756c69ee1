/*
 * Times each record written through the wrapped port and reports the elapsed nanoseconds to the
 * stage's Monitor. Whether monitoring is on is checked on every call, so when it is off the write
 * goes straight through with no clock reads.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.monitor;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

/**
 * An output port proxy that is capable of adjusting the monitor of a stage as data
 * is written on its output ports
 *
 */
public class MonitorOutputPortProxy extends OutputPortProxySupport {
	
	private Monitor monitor;
	
	MonitorOutputPortProxy(Monitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void write(DataMap data) {
		if (!MonitorFactory.isEnabled()) {
			super.write(data);
		} else {
			long start = System.nanoTime();
			super.write(data);
			// The elapsed time covers only the parent write call.
			monitor.adjust(System.nanoTime() - start);
		}
	}
	
	@Override
	public void writeRow(DataRow data) {
		if (!MonitorFactory.isEnabled()) {
			super.writeRow(data);
		} else {
			long start = System.nanoTime();
			super.writeRow(data);
			monitor.adjust(System.nanoTime() - start);
		}
	}
}
