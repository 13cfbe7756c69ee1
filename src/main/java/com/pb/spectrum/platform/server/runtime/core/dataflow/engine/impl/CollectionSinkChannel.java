/*
 * Ends a dataflow by adding each row written to its single output port into a caller-supplied
 * collection, or into a new ArrayList when none is given. Every newOutputPort call hands out the
 * same port and counts it; each close lowers the count, and when the count reaches zero a
 * Closeable collection is closed. Rows written through the port first pass through the inherited
 * field transformer, while put adds rows untouched. The channel has no input ports and cannot be
 * read with get.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.common.data.DataMapUtil;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SchemaCapable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An implementation of <code>Channel</code> which is meant to be used as a sink
 * whereby writes are channeled to the Collection object specified on
 * construction. The behavior of the Collection object must be such that if a
 * single thread adds objects to it, objects will remain in-order in the
 * Collection. The default Collection used, without a Collection specified on
 * construction, is an ArrayList.
 */
public class CollectionSinkChannel extends ChannelSupport {
	
	private Collection<DataMap> data;
	private CollectionOutputPort outputPort;
	/**
	 * Counts handed-out references to the shared port; if two stages take the port, two close
	 * calls are needed before the collection is closed.
	 */
	private AtomicInteger portCount = new AtomicInteger();
	
	public CollectionSinkChannel(String id, Collection<DataMap> data) {
		super(id);
		this.data = data != null ? data : new ArrayList<DataMap>();
		this.outputPort = new CollectionOutputPort();
	}
	
	@Override
    public ServerOutputPort newOutputPort() {
		portCount.incrementAndGet();
        return this.outputPort;
    }
	
	@Override
    public List<ServerOutputPort> getOutputPorts() {
		// Always holds exactly one entry, the shared port, whatever portCount is.
		List<ServerOutputPort> outputPorts = new ArrayList<ServerOutputPort>();
    	outputPorts.add(this.outputPort);
    	return Collections.unmodifiableList(outputPorts);
	}

	@Override
    public List<ServerInputPort> getInputPorts() {
		return Collections.emptyList();
	}

	@Override
    public DataMap get() throws InterruptedException {
		throw new UnsupportedOperationException("This method is not supported");
	}

	@Override
    public boolean put(DataMap dataMap) throws InterruptedException {
		// Adds the row without transforming it; only rows arriving through the port's write are
		// transformed first. Returns the collection's add result.
		return this.data.add(dataMap);
	}
	
	@Override
    public void initialize() {
	}
	
	@Override
    public void close() {
		super.close();
		// Example: portCount is 2 after two newOutputPort calls. The first close leaves 1 and
		// nothing else happens; the second leaves 0 and closes the collection if it is Closeable.
		// A failure to close becomes an unchecked RuntimeException.
		int remainingPorts = portCount.decrementAndGet();
		// see if it there are any more outputs
		if(remainingPorts == 0 && data instanceof Closeable) {
			try {
				((Closeable)data).close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void addData(DataMap dataMap) throws InterruptedException {
		transformFields(dataMap);
		this.put(dataMap);
	}
	
	private class CollectionOutputPort implements ServerOutputPort, SchemaCapable
    {
		private Schema schema;
		private String portId;
		private StageLifecycle stage;
		
		public void initialize()
		{
		}
		
		public void close()
		{
			CollectionSinkChannel.this.close();
		}

		public Channel getChannel()
		{
			return CollectionSinkChannel.this;
		}

		public void addOutputPortProxy(int pos, OutputPortProxy proxy)
		{
			// The proxy methods delegate to the owning stage's context, so setStage must have been
			// called first.
			getStage().getContext().addOutputPortProxy(pos, proxy);
		}

		public void addOutputPortProxy(String id, OutputPortProxy proxy)
		{
			getStage().getContext().addOutputPortProxy(id, proxy);
		}
		
		public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass)
		{
			getStage().getContext().removeOutputPortProxy(pos, proxyClass);
		}

		public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass)
		{
			getStage().getContext().removeOutputPortProxy(id, proxyClass);
		}

		public Schema getSchema()
		{
			return schema;
		}

		public void setSchema(Schema schema)
		{
			this.schema = schema;
		}

		public synchronized void write(DataMap data)
	    {
	    	// A null row signals the end of input and closes this port's share of the channel
	    	// instead of being stored.
	    	if (data == null)
	    	{
	    		close();
	    	}
	    	else
	    	{
	    		try {
					addData(data);
				} catch (InterruptedException e) {
					// On interrupt the row is dropped and the interrupt flag is restored, since
					// write declares no checked exceptions.
					Thread.currentThread().interrupt();
				}
	    	}
	    }
		
		public boolean isConnected()
	    {
	        // Since we are not opening the channel here, we
	        // just check with the channel.
	        return outputPort != null;
	    }
		
		public void writeRow(DataRow row)
	    {
			// Converts the row to a DataMap and takes the same path as write, including
			// transformation.
			write(DataMapUtil.create(row));
	    }

		public String getPortId()
		{
			return portId;
		}

		public StageLifecycle getStage()
		{
			return stage;
		}

		public void setPortId(String id)
		{
			portId = id;
		}

		public void setStage(StageLifecycle stage)
		{
			this.stage = stage;
		}
    }

}
