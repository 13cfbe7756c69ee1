/*
 * Checked exception declared by ProductScheduleManager's scheduling, deletion and next-fire-time
 * calls; the constructors mirror Exception's.
 */
package com.pb.spectrum.api.scheduling;

public class ScheduleException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScheduleException() {
        super();
    }

    public ScheduleException(String message) {
        super(message);
    }

    public ScheduleException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScheduleException(Throwable cause) {
        super(cause);
    }
}
