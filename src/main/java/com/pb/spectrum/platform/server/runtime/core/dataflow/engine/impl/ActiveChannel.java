/*
 * Moves rows between stages through a queue: upstream writers call put, downstream readers block
 * in get, and the shared END_ROW instance marks the end of the stream. Writing a normal row first
 * starts every stage attached to the channel's input ports. The channel closes once close has been
 * called as many times as it has output ports, or at once on abort, and either path pushes
 * END_ROW. If no downstream stage has started by then, that stage's outputs are closed directly so
 * the end still propagates. initialize must run before each run to clear leftover rows, reset the
 * flags and give every input port its own transformer.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Queue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.QueueException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An input port should become a spot where the transformation is performed.
 *
 */
public class ActiveChannel extends ChannelSupport {

    private static Log log = LogFactory.getLog(ActiveChannel.class);
	
	/**
	 * Timeout for each offer attempt in put; the loop re-checks the closed flag between attempts,
	 * so closing the channel stops a blocked writer within about this long.
	 */
	private static final int WAIT_TIME = 100; // ms
	protected Queue queue;
	protected List<ServerInputPort> inputPorts;
	protected List<ServerOutputPort> outputPorts;
    /**
     * Set once every output port has closed or on abort; after that only END_ROW can still be
     * written.
     */
    private volatile boolean closed = false;
    private volatile boolean aborted = false;
    /**
     * Counts close calls; it is incremented only inside the synchronized close and compared
     * against the output port count.
     */
    private volatile int closures;
	
	public ActiveChannel(String id) {
		this(id, new QueueImpl());
	}

    public ActiveChannel(String id, Queue queue) {
		super(id);
		this.queue = queue;
		inputPorts = new ArrayList<ServerInputPort>();
		outputPorts = new ArrayList<ServerOutputPort>();
	}

	/**
	 * Creates a channel's sender port. The new port is added to a list of
	 * senders owned by this channel.
	 *
	 * <p>
	 * A channel implementation may restrict number of possible senders
	 * </p>
	 *
	 * @return channel's sender port
	 */
    @Override
	public ServerInputPort newInputPort() {
		ServerInputPort port = new ServerInputPortImpl(this);
		inputPorts.add(port);
		return port;
	}

    @Override
	public List<ServerOutputPort> getOutputPorts() {
		return Collections.unmodifiableList(outputPorts);
	}

    @Override
	public List<ServerInputPort> getInputPorts() {
		return Collections.unmodifiableList(inputPorts);
	}

	/**
	 * TODO What if the channel is closed where there are no rows (DataMaps) to
	 * read? Possible results: block, error Blocking is the safer choice, plus
	 * if channel defines error code, channel.close(error) could throw the error
	 */
    @Override
	public DataMap get() throws InterruptedException {
		try {
			// Blocks until a row is available; a QueueException is wrapped as an unchecked
			// exception, while InterruptedException passes through to the caller.
			DataMap data = (DataMap) queue.take();
			return data;
		} catch (QueueException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A channel implementation may restrict number of possible senders
	 *
	 * @param dataMap
	 *            data for the next row
	 */
    @Override
	public boolean put(DataMap dataMap) throws InterruptedException {
		
		// END_ROW is compared by identity, so only that exact instance is treated as the end
		// marker.
		boolean isEndRow = dataMap == ServerPort.END_ROW;
		if(!isEndRow){
			// Every real row starts the downstream stages before it is queued, so a stage is
			// started by the first data it would receive.
			startStages();
		}
		
		boolean dataWritten = false;
		// Normal rows are retried until they are queued or the channel closes, in which case put
		// returns false and the row is dropped. END_ROW is retried even after closing, so the end
		// marker still gets through unless the thread is interrupted.
		while (!dataWritten && ( !closed || isEndRow ) ) {
			try {
				dataWritten = queue.offer(dataMap, WAIT_TIME, TimeUnit.MILLISECONDS);
			} catch (QueueException e) {
				throw new RuntimeException(e);
			}
		}
		
		return dataWritten;
	}

	public void startStages() {
		// Synchronized on the channel so concurrent writers run the start calls one at a time.
		synchronized (this) {
			for (ServerInputPort inputPort : this.inputPorts) {
				StageLifecycle stageLifecycle = inputPort.getStage();
				if (stageLifecycle != null) {
					stageLifecycle.start();
				}
			}
		}
	}

	/**
	 * A channel implementation may restrict number of possible receivers
	 */
    @Override
	public ServerOutputPort newOutputPort() {
		ServerOutputPort port = new ServerOutputPortImpl(this);
		outputPorts.add(port);
		return port;
	}
   
    @Override
    public void initialize() {
    	try {
            // Clear the queue if there are any left over end rows from a
            // previous run
    		this.queue.clear();
    		this.closed = false;
    		this.aborted = false;
    		this.closures = 0;
            // Transformers are handed out only when the channel has at least one input port and a
            // transformer has been attached.
            if (this.inputPorts != null && this.inputPorts.size() > 0 && getChannelDataTransformer() != null) {
            	int i=0;
            	for (ServerInputPort inputPort : this.inputPorts) {
            		// The first input port receives the channel's transformer itself and each
            		// later port gets a clone, so three ports get original, clone, clone and no
            		// two ports share an instance.
            		if (i == 0) {
            			inputPort.setFieldTransformerList(getChannelDataTransformer());
            		} else {
            			inputPort.setFieldTransformerList(getChannelDataTransformer().clone());
            		}
            		i++;
            	}
            }
		}
		catch (CloneNotSupportedException e) {
			throw new DataflowRuntimeException(e);
		}
    }

    @Override
    public void abort() {
    	// Guarded so a repeated abort does nothing; closed is set as well, so writers blocked in
    	// put give up and later close calls are ignored.
    	if(!this.aborted) {
	    	this.aborted = true;
	    	this.closed = true;
	    	if(log.isTraceEnabled()) {
	    		log.trace("abort(): " + this);
	    	}
	    	
	    	for (ServerOutputPort outputPort : this.outputPorts) {
				outputPort.close();
			}
	    	
	    	// Clear the queue after closing upstream in case they managed to write stuff in the queue
	    	this.queue.clear();	    	
	    	// Pushes END_ROW after the clear so readers blocked in get wake up and see the end
	    	// even though the queued data was discarded.
	    	this.closeChannel();
    	}
    }
    
    @Override
    public synchronized void close() {
    	if(!this.closed){
    		++this.closures;
	    	if(this.closures == this.outputPorts.size()) {
		    	this.closed = true;
		    	this.closeChannel();
	    	}
    	}
    }
    
    private void closeChannel() {
		try {
			// put skips the closed check for END_ROW, so the marker is still queued after closed
			// was set. An interrupt is restored rather than thrown, because close and abort
			// declare no checked exceptions.
			this.put(ServerPort.END_ROW);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
	    } finally {
	    	// Runs in finally, so even after an interrupt, if no downstream stage has started,
	    	// nothing will read END_ROW. Their outputs are closed directly so the end is still
	    	// carried further down the flow.
	    	if(!this.isDownstreamStageRunning()) {
	    		this.closeDownstreamChannels();
	    	}
	    }
    }

	private void closeDownstreamChannels() {
		for (ServerInputPort inputPort : this.inputPorts) {
			StageLifecycle stageLifecycle = inputPort.getStage();
			
			if (stageLifecycle != null) {
				stageLifecycle.closeOutputs();
			}
		}
	}
}
