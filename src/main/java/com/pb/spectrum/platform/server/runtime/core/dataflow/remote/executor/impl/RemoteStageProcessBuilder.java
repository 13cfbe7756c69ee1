/*
 * Contract for turning a start request into a runnable RemoteStageProcess whose stage output goes
 * through the given message sender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

public interface RemoteStageProcessBuilder {
	
	public RemoteStageProcess createProcess( RemoteStageStartRequest startRequest, RemoteStageMessageSender sender ) throws ValidationException;
}
