/*
 * Decides whether monitors are enabled by asking the monitor configuration provider on every call,
 * so configuration changes take effect immediately. Both the provider and the event dispatcher
 * must be injected before start, which registers this object for dataflow-unpublished events. Each
 * such event is passed back to the provider as the flow's name.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors.impl;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowUnpublishedEvent;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;

import java.util.Set;

public class MonitorRuntimeManagerImpl implements MonitorRuntimeManager, EventListener{
	
	private MonitorConfigurationProvider monitorConfigProvider;
	private EventDispatcher eventDispatcher;
	
	public void setMonitorConfigurationProvider(MonitorConfigurationProvider configProvider){
		this.monitorConfigProvider = configProvider;
	}

	public void setEventDispatcher(EventDispatcher dispatcher){
		this.eventDispatcher = dispatcher;
	}
	
	/**
	 * start is required for handleEvent to receive anything, and it needs the dispatcher to be set
	 * first.
	 */
	public void start() {
		eventDispatcher.registerListener(this, DataflowUnpublishedEvent.class);
	}
	
	@Override
	public boolean isPreviewMonitoringEnabled(){
		return monitorConfigProvider.getPreviewTrackingEnabled();
		
	}
	
	@Override
	public boolean isEnabled(MonitorType monitor,String flowName) {
		// StageUsage is also restricted by the included flow names. For example, {"*"} enables it
		// for every flow, while {"A"} enables it only for "A", and in both cases the type must
		// also be in the enabled set.
		if (MonitorType.StageUsage.equals(monitor)){
			Set<String> includedFlows = monitorConfigProvider.getIncludedFlowNames();
			return (getEnabledMonitors().contains(monitor) && 
					    (includedFlows.contains("*")|| includedFlows.contains(flowName)));
		}
		// Every other monitor type depends only on the enabled set and ignores flowName.
		return getEnabledMonitors().contains(monitor);
	}
	

	public void handleEvent(Event event) {
		// Other event types are ignored. An unpublished dataflow's name is reported so the
		// provider can update its flow-specific monitor state.
		if (event instanceof DataflowUnpublishedEvent){
			DataflowVersionDefinition df = ((DataflowUnpublishedEvent)event).getDataflow();
			monitorConfigProvider.flowUnexposed(df.getName());
		}
		
	}
	
	private Set<MonitorType> getEnabledMonitors(){
		return monitorConfigProvider.getEnabledMonitors();
	}



	
}
