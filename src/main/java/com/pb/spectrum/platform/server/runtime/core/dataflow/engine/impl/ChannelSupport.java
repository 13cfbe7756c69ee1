/*
 * Supplies the shared parts of a channel: its id, the field transformer applied to passing rows
 * and a second logical transformer, plus no-op lifecycle methods and port factories that refuse by
 * default. Subclasses that have ports override newInputPort or newOutputPort and use
 * isDownstreamStageRunning to tell whether any stage fed by the channel has started. The first
 * transformer list passed to append or prepend becomes the channel transformer and seeds an empty
 * logical one; later lists are merged into them.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;

import java.util.List;
import java.util.Map;

/**
 * Base implementation of {@link Channel} holding the channel id and its
 * field transformers.
 * 
 * @see Channel
 */
public abstract class ChannelSupport implements Channel {
	private String id;
	/**
	 * Null until the first append or prepend; while it is null, transformFields does nothing.
	 */
	private ChannelFieldTransformer channelFieldTransformer;
	/**
	 * Created empty together with the first channel transformer, for the same channel definition
	 * id; afterwards only prepend adds to it.
	 */
	private ChannelFieldTransformer logicalChannelFieldTransformer;

    protected ChannelSupport(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}
	
	public ChannelFieldTransformer getChannelDataTransformer() {
		return channelFieldTransformer;
	}
	
	public ChannelFieldTransformer getLogicalChannelDataTransformer() {
		return logicalChannelFieldTransformer;
	}

	public void appendFieldTransformerList(ChannelFieldTransformer transformerList) {
		if (channelFieldTransformer == null) {
			// If the channelTransformer is null, this method sets it.
			// It also creates a new, empty logicalChannelFieldTransformer
			// for the same channel definition.
			channelFieldTransformer = transformerList;
			logicalChannelFieldTransformer = new ChannelFieldTransformer(transformerList.getChannelDefinitionId());
						
		} else {
			// Appended lists go only into the channel transformer and not into the logical one,
			// unlike prepend.
			channelFieldTransformer.appendTransformers(transformerList);
		}	
	}
	
	public void prependFieldTransformerList(ChannelFieldTransformer transformerList) {
		if (channelFieldTransformer == null) {
			// If the channelTransformer is null, this method sets it.
			// It also creates a new, empty logicalChannelFieldTransformer
			// for the same channel definition.
			channelFieldTransformer = transformerList;
			logicalChannelFieldTransformer = new ChannelFieldTransformer(transformerList.getChannelDefinitionId());
						
		} else {
			// Prepended lists go into both transformers, so the logical transformer holds only the
			// lists prepended after the first one.
			channelFieldTransformer.prepend(transformerList);
			logicalChannelFieldTransformer.prepend(transformerList);
		}	
	}
	
	public void transformFields(@SuppressWarnings("rawtypes") Map data) {
		if (data != null && channelFieldTransformer != null) {
    		try {
    			// A FieldTransformerException is rethrown as the unchecked
    			// DataflowRuntimeException, so callers need not declare it.
    			channelFieldTransformer.transform(data);
    		} catch (FieldTransformerException e) {
    			throw new DataflowRuntimeException(e);
    		}
    	}
		// do nothing.  If either data or transformerList is null, there is not too much we can do here.
	}
	
	/**
	 * These lifecycle hooks do nothing here; subclasses override the ones they need.
	 */
	public void abort() {
	}
	
	public void close() {
	}

	public void init() {
	}

	/**
	 * Subclasses that support output ports must override this methods to create
	 * and return the new new port created by environment.
	 * <p/>
	 * {@inheritDoc}
	 *
	 * @return the new port created by environment
	 * @throws UnsupportedOperationException
	 *             if environment does not support ports
	 */
	public ServerOutputPort newOutputPort() {
		throw new UnsupportedOperationException("No output port available for class " + getClass());
	}

	/**
	 * Subclasses that support input ports must override this methods to create
	 * and return the new new port created by environment.
	 * <p/>
	 * {@inheritDoc}
	 *
	 * @return the new port created by environment
	 * @throws UnsupportedOperationException
	 *             if environment does not support ports
	 */
	public ServerInputPort newInputPort() {
		throw new UnsupportedOperationException("No input port available for class " + getClass());
	}
	
	/**
	 * Returns true as soon as any input port's stage reports that it has started. Ports without a
	 * stage, a null port list or an empty list all give false.
	 */
	protected boolean isDownstreamStageRunning() {
		List<ServerInputPort> inputPorts =this.getInputPorts();
		if(inputPorts != null) {
			for (ServerInputPort inputPort : inputPorts) {
				
				StageLifecycle stageLifecycle = inputPort.getStage();
				if(stageLifecycle != null && stageLifecycle.isStarted()) {
					return true;
				}
			}
		}
			
		return false;
	}
}
