package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

/**
 * Interface for receiving messages from remote stages.
 *
 */
public interface RemoteStageMessageReceiver {
	
	/**
	 * Returns the next available message.  This method will block until a
	 * message is available.  After consuming the last message, this
	 * will return null.
	 * 
	 * @return {@link RemoteStageMessage} or null if the last message has been received.
	 */
	RemoteStageMessage receive() throws RemoteStageException;
	
}
