/*
 * Extends the platform runtime view with access to the agent runtime identifier of this server.
 */
package com.pb.spectrum.platform.server.runtime.core.platform;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.runtime.api.platform.PlatformRuntimeProvider;

public interface PlatformRuntimeManager extends PlatformRuntimeProvider {
	AgentRuntimeIdentifier getAgentRuntimeIdentifier();
}
