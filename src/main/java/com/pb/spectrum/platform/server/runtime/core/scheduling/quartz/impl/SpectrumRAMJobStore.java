/*
 * Quartz's in-memory job store with a setter for the release/acquire estimate that
 * QuartzConfiguration always emits; StdSchedulerFactory rejects a property without a setter.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import org.quartz.simpl.RAMJobStore;

public class SpectrumRAMJobStore extends RAMJobStore
{
	private long estimatedTimeToReleaseAndAcquireTrigger = super.getEstimatedTimeToReleaseAndAcquireTrigger();

	public void setEstimatedTimeToReleaseAndAcquireTrigger(long estimatedTimeToReleaseAndAcquireTrigger)
	{
		this.estimatedTimeToReleaseAndAcquireTrigger = estimatedTimeToReleaseAndAcquireTrigger;
	}

	@Override
	public long getEstimatedTimeToReleaseAndAcquireTrigger()
	{
		return estimatedTimeToReleaseAndAcquireTrigger;
	}
}
