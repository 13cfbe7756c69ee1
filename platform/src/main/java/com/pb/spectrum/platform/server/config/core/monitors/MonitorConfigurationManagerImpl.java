/*
 * Holds the monitoring switches in memory: an EnumSet of enabled monitor types, a sorted set of
 * monitored flow names and a preview-tracking flag. The methods on the enabled types and flow
 * names synchronize on the instance and return copies, so a caller can change what it gets and set
 * it back without touching shared state. When a flow stops being exposed, flowUnexposed takes its
 * name out of the monitored set.
 */
package com.pb.spectrum.platform.server.config.core.monitors;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

/**
 * The monitoring switches, kept in memory: the monitor types that are on, the flows that are
 * monitored, and whether preview runs are tracked (a server setting). Readers get copies.
 */
public class MonitorConfigurationManagerImpl implements MonitorConfigurationManager, MonitorConfigurationProvider {

    private final Set<MonitorType> enabledMonitors = EnumSet.noneOf(MonitorType.class);
    private final Set<String> includedFlowNames = new TreeSet<String>();
    private boolean previewTrackingEnabled;

    public void setPreviewTrackingEnabled(boolean previewTrackingEnabled) {
        this.previewTrackingEnabled = previewTrackingEnabled;
    }

    public synchronized boolean isEnabled(MonitorType type) {
        return enabledMonitors.contains(type);
    }

    public synchronized void setEnabled(MonitorType type, boolean enabled) {
        if (enabled) {
            enabledMonitors.add(type);
        } else {
            enabledMonitors.remove(type);
        }
    }

    public synchronized Set<MonitorType> getEnabledMonitors() {
        // The set is typed as Set, so the Collection overload runs; it clones when given an
        // EnumSet, so an empty set copies without error.
        return EnumSet.copyOf(enabledMonitors);
    }

    public synchronized Set<String> getIncludedFlowNames() {
        // TreeSet keeps names in natural order, so callers see them sorted.
        return new TreeSet<String>(includedFlowNames);
    }

    public synchronized void setIncludedFlowNames(Set<String> flowNames) {
        // Replaces the whole set instead of merging, so a name left out of flowNames stops being
        // monitored.
        includedFlowNames.clear();
        includedFlowNames.addAll(flowNames);
    }

    public boolean getPreviewTrackingEnabled() {
        return previewTrackingEnabled;
    }

    public synchronized void flowUnexposed(String flowName) {
        // Removing a name that is not present changes nothing.
        includedFlowNames.remove(flowName);
    }
}
