package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

/**
 * Interface for sending messages from remote stages back to the server.
 *
 */
public interface RemoteStageMessageSender {
	
	void send(RemoteStageMessage message) throws RemoteStageException;
	
	void close();
}
