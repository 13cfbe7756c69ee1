package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

/**
 * Interface for managing the dataflow of a remote stage.
 *
 */
public interface RemoteStageController  {
	
	/**
	 * Executes the remote controller
	 */
	void execute() throws RemoteStageException;
	
}
