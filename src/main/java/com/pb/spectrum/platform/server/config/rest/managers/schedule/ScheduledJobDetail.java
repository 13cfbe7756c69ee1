/*
 * Bundles a job's stage stream locations from the runtime provider with a flag telling whether its
 * dataflow has any notifications, so the schedule service returns both in one response.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule;

import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;

import java.util.List;

public class ScheduledJobDetail {
    List<StageStreamLocation> stageStreamLocations;

    /**
     * False unless set; the service sets it true only when the dataflow lists at least one
     * notification.
     */
    boolean notificationConfigured;

    public List<StageStreamLocation> getStageStreamLocations() {
        return stageStreamLocations;
    }

    public void setStageStreamLocations(List<StageStreamLocation> stageStreamLocations) {
        this.stageStreamLocations = stageStreamLocations;
    }

    public boolean isNotificationConfigured() {
        return notificationConfigured;
    }

    public void setNotificationConfigured(boolean notificationConfigured) {
        this.notificationConfigured = notificationConfigured;
    }
}
