/*
 * Output side of a remotely run stage. Each written DataMap is sent as a DataMapMessage tagged
 * with this output's port index. close only logs how many maps were sent and leaves the shared
 * sender open for the other outputs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteStageMessageDataMapOutput implements DataMapOutput {
	private static final Log log = LogFactory.getLog(RemoteStageMessageDataMapOutput.class);

	/**
	 * Position of this output among the stage's output ports, set by createOutputChannels.
	 */
	private int index;
	private RemoteStageMessageSender sender;
	private long count;
	
	RemoteStageMessageDataMapOutput( int index, RemoteStageMessageSender sender ) {
		this.index = index;
		this.sender = sender;
	}
	
	@Override
	public void write( DataMap dataMap ) {
		try {
			sender.send( new DataMapMessage(index,dataMap) );
			// The count covers only sends that returned without an exception.
			count++;
		} catch( RemoteStageException e ) {
			// Wrapped as the unchecked DataMapIOException because write declares no checked
			// exception.
			throw new DataMapIOException(e);
		}
	}
	
	@Override
	public void close() {
		if( log.isDebugEnabled() ) {
			log.debug( "Finished count=" + count );
		}
	}
}
