/*
 * Activity event that also carries an immutable return code; everything else, including its
 * creation timestamp, comes from ActivityEvent.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

public class ActivityCompletedEvent extends ActivityEvent {
    private static final long serialVersionUID = 1L;

    private final long returnCode;

    public ActivityCompletedEvent(String processId, String activityId, String label, String state, long returnCode) {
        super(processId, activityId, label, state);
        this.returnCode = returnCode;
    }

    public long getReturnCode() {
        return returnCode;
    }
}
