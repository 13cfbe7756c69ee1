package com.pb.spectrum.platform.server.runtime.core.scheduling;

import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;

/**
 * Extends the {@link SchedulerProvider} to provide a way to start/stop a scheduler.
 *
 */
public interface SchedulerManager extends SchedulerProvider {
    /**
     * Starts the scheduler
     */
    public void start();
    /**
     * Stops the scheduler
     */
    public void stop();
}
