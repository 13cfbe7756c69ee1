package com.pb.spectrum.platform.server.runtime.core.remote;

import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimePublisher;

/**
 * Defines the contract for a RemoteServerRuntimeManager implementation
 */
public interface RemoteServerRuntimeManager extends
	RemoteServerRuntimeProvider,
	RemoteServerRuntimePublisher {

}
