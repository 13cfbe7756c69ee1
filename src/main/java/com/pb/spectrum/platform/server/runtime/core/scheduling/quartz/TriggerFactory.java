package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;

import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * Creates the quartz {@link Trigger} to manage the scheduling of the Job
 *
 */
public interface TriggerFactory {

    /**
     * Creates the {@link Trigger} to execute the job.
     *
     * @param triggerKey the key of the trigger
     * @param scheduleCondition the schedule condition
     * @return the {@link Trigger}
     */
    Trigger create(TriggerKey triggerKey, ScheduleCondition scheduleCondition) throws ScheduleException;
}
