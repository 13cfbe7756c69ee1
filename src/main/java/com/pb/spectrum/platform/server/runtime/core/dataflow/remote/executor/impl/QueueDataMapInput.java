/*
 * Hands data maps from one thread to another. add puts values on an unbounded blocking queue, and
 * close puts the END_OF_DATA marker after them. read blocks until it can return the next DataMap,
 * and returns null once the marker has been taken.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class QueueDataMapInput implements DataMapInput {
	
	/**
	 * The marker is a new Object for each instance and is compared by identity, so no DataMap can
	 * ever match it.
	 */
	public final Object END_OF_DATA = new Object();
	
	private BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	private boolean closed;
	
	// Just a diagnostic sanity check
	private AtomicLong count = new AtomicLong();

	public void add( Object value ) {
		try {
			queue.put( value );
			count.incrementAndGet();			
		} catch( InterruptedException e ) {
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public DataMap read() {
		DataMap data = null;
		
		try {
			// Once the marker is seen, closed stays true, so every later read returns null at once
			// without blocking on the queue.
			while( data == null && ! closed ) {
				Object value = queue.take();
				if( value == END_OF_DATA ) {
					closed = true;
				} else {
					data = (DataMap)value;
				}
			}
		} catch( InterruptedException e ) {
			// An interrupted read restores the thread's interrupt flag and returns null, the same
			// result as end of data.
			Thread.currentThread().interrupt();
		}
		
		count.decrementAndGet();
		return data;
	}

	@Override
	public void close() {
		try {
			queue.put( END_OF_DATA );
		} catch( InterruptedException e ) {
			Thread.currentThread().interrupt();
		}
	}
}
