/*
 * A concrete ActivityEvent that adds no state; its constructor passes all four values unchanged to
 * the base.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

public class ActivityStartedEvent extends ActivityEvent {
    private static final long serialVersionUID = 1L;

    public ActivityStartedEvent(String processId, String activityId, String label, String state) {
        super(processId, activityId, label, state);
    }
}
