package com.pb.spectrum.platform.server.runtime.api.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import java.io.Serializable;

/** A task and the condition it is scheduled by; adding it replaces a task of the same id. */
public class TaskSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    private final GeneralTask generalTask;
    private final ScheduleCondition scheduleCondition;

    public TaskSchedule(GeneralTask generalTask, ScheduleCondition scheduleCondition) {
        this.generalTask = generalTask;
        this.scheduleCondition = scheduleCondition;
    }

    public GeneralTask getGeneralTask() {
        return generalTask;
    }

    public ScheduleCondition getScheduleCondition() {
        return scheduleCondition;
    }

    public boolean isReplace() {
        return true;
    }
}
