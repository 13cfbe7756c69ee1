package com.pb.spectrum.api.scheduling;

import java.io.Serializable;
import java.util.Date;

/** Lets a product schedule calls of its own ScheduleCallback beans. */
public interface ProductScheduleManager {
    /** Schedules the named callback with the context; returns the id of the scheduled callback. */
    String scheduleCallback(String scheduleCallbackName, ScheduleCondition scheduleCondition,
            Serializable scheduleCallbackContext) throws ScheduleException;

    void deleteScheduledCallback(String id) throws ScheduleException;

    void deleteScheduledCallbacks() throws ScheduleException;

    ScheduleCallback getScheduleCallback(String scheduleCallbackName);

    Date getNextFireTime(String id) throws ScheduleException;
}
