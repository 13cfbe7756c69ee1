package com.pb.spectrum.platform.server.config.core.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

import java.util.Set;

/**
 * Which monitors are on, and which flows (services and jobs, by name) are monitored.
 */
public interface MonitorConfigurationManager {

    boolean isEnabled(MonitorType type);

    void setEnabled(MonitorType type, boolean enabled);

    /** The names of the monitored flows (a copy the caller may change and set back). */
    Set<String> getIncludedFlowNames();

    void setIncludedFlowNames(Set<String> flowNames);
}
