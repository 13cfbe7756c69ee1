package com.pb.spectrum.platform.server.config.api.monitors;

import java.util.Set;

/** The stored monitoring switches. */
public interface MonitorConfigurationProvider {
    Set<MonitorType> getEnabledMonitors();

    /** The flows stage-usage monitoring covers; "*" means all. */
    Set<String> getIncludedFlowNames();

    boolean getPreviewTrackingEnabled();

    /** Drops the flow from the monitored flows once it is no longer exposed. */
    void flowUnexposed(String flowName);
}
