/*
 * Builds ScheduleCondition objects for two common cases, both starting at the moment of the call:
 * a single run, and an endless repeat at a fixed interval in seconds.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;

import java.util.Date;

/**
 * A helper class that creates simple scheduling conditions for convenience.
 *
 */
public class ScheduleFactory {

    /**
     * The default polling interval in seconds
     */
    private final int DEFAULT_POLL_INTERVAL = 5; //seconds

    /**
     * Creates a schedule for a single execution of a callback at the current time.
     *
     * @return a schedule condition
     */
    public ScheduleCondition createRunOnceNowSchedule() {
        ScheduleCondition schedule = new ScheduleCondition();
        schedule.setStartDate(new Date());
        // A repeat count of 0 gives the single execution, unlike the -1 used by the polling
        // schedules.
        schedule.setRepeatCount(0);
        return schedule;
    }

    /**
     * Constructs a schedule that continuously invokes a callback at a predetermined interval.
     *
     * @return a schedule condition with the default polling interval
     */
    public ScheduleCondition createPollingSchedule() {
        // Delegates with DEFAULT_POLL_INTERVAL, so the result is the same as
        // createPollingSchedule(5).
        return this.createPollingSchedule(this.DEFAULT_POLL_INTERVAL);
    }

    /**
     * Constructs a schedule that continuously invokes a callback at a given interval.
     *
     * @param interval the polling interval in seconds
     * @return a schedule condition with the given polling interval in seconds.
     */
    public ScheduleCondition createPollingSchedule(int interval) {
        // The interval is not checked here, so zero or negative values reach the condition as
        // given.
        ScheduleCondition schedule = new ScheduleCondition();
        schedule.setStartDate(new Date());
        // Interval is in seconds
        schedule.setInterval(interval);
        // Repeat forever.
        schedule.setRepeatCount(-1);
        return schedule;
    }

}
