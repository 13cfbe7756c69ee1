/*
 * Keeps per-service request counters in a concurrent map, with one ServiceStatistics per
 * registered name. Only register() creates entries, so calls for names never registered, or
 * already unregistered, are ignored and the counters of other services stay unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is responsible for holding statistics around services that
 * have been called.
 *
 */
public class ServiceRuntimeStatus {

	private ConcurrentMap<String,ServiceStatistics> serviceStats = new ConcurrentHashMap<String,ServiceStatistics>();
	
	public void serviceProcessRequested(String serviceName)
	{
		ServiceStatistics stats = serviceStats.get(serviceName);
		if (stats != null) {
			stats.incrementQueuedRequests();
		}
		
	}
	
	public void serviceProcessExecuting(String serviceName)
	{
		ServiceStatistics stats = serviceStats.get(serviceName);
		if (stats != null) {
			stats.decrementQueuedRequests();
		}
	}
	
	public void serviceProcessFinished(String serviceName)
	{
		ServiceStatistics stats = serviceStats.get(serviceName);
		if (stats != null) {
			stats.incrementCompletedRequests();
		}
	}
	
	public Collection<ServiceStatistics> getStatistics()
	{
		// Copies the values before sorting them by the natural order of ServiceStatistics, so the
		// returned list does not change when services are later added or removed.
		List<ServiceStatistics> localStats = new ArrayList<ServiceStatistics>( serviceStats.values() );
		Collections.sort(localStats);
		return localStats;
	}
	
	public void register(String serviceName) {
		// An existing entry is kept, so registering a service again does not reset its counters.
		serviceStats.putIfAbsent(serviceName, new ServiceStatistics(serviceName));
	}
	
	public void unregister(String serviceName) {
		serviceStats.remove(serviceName);
	}
	
	public void reset(String serviceName) {
		ServiceStatistics stats = serviceStats.get(serviceName);
		if (stats != null) {
			stats.reset();
		}
	}
}
