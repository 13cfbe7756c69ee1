/*
 * Pairs a QueueDataMapInput with the iterable adapter that a source channel reads. The constructor
 * wires the queue into the adapter, add feeds the queue, and close ends it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.IterableDataMapInputAdapter;

public class RemoteStageInput {
	
	private QueueDataMapInput dataMapInput = new QueueDataMapInput();
	private IterableDataMapInputAdapter iterable;

	private boolean closed;
	
	RemoteStageInput( IterableDataMapInputAdapter iterable ) {
		this.iterable = iterable;
		iterable.setDataMapInput(dataMapInput);
	}
	
	public IterableDataMapInputAdapter getIterableAdapter() { return iterable; }
	
	public void add( DataMap data ) {
		// After close, further data maps are dropped instead of being queued behind the end
		// marker.
		if( ! closed ) {
			dataMapInput.add(data);
		}
	}
	
	public void close() {
		closed = true;
		if( dataMapInput != null ) {
			dataMapInput.close();
		}
	}
}
