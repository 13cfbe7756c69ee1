/*
 * Answers whether a monitor type is on for a given flow, and whether preview monitoring is on.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

public interface MonitorRuntimeManager {
	public boolean isEnabled(MonitorType monitor, String flowName);
	public boolean isPreviewMonitoringEnabled();

}
